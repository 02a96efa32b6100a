"""Map tiles for stub_server.py (a stand-in, not the real tile service). Every answer is computed from
the asked layer, time and z/x/y. Paths, with the app's map and map-multi endpoint settings set to this server:
  static/{base|basedark|overlay}/{z}/{x}/{y}.png     base maps
  tiles/precip/{local|world}/{unix}/{z}/{x}/{y}.png   radar / precipitation frames (value in b,g,r; 0 = no data)
  tiles/temperature/{unix}/{z}/{x}/{y}.png            temperature frames
  map/{static|unix}/{style}/{z}/{x}/{y}.{png|json}    static map images and their label/storm-track features
  now/{field}/{z}/{x}/{y}.mvt                         value labels (Mapbox vector tile)
GET /_tiles lists the tile paths asked so far."""
import json, math, re, struct, time, threading, zlib

ASKED, LOCK, CELLS = [], threading.Lock(), 32
PATTERNS = [(re.compile(p + r'/(\d+)/(\d+)/(\d+)\.(png|json|mvt)$'), kind) for p, kind in (
    (r'/static/(base|basedark|overlay)', 'base'), (r'/tiles/precip/(local|world)/(\d+)', 'precip'),
    (r'/tiles/(temperature)/(\d+)', 'temperature'), (r'/map/(\w+)/(\w+)', 'map'), (r'/(\w+)/(\w+)', 'labels'))]


def png(rows, alpha):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    size = len(rows[0]) // (4 if alpha else 3)
    head = struct.pack('>IIBBBBB', size, len(rows), 8, 6 if alpha else 2, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', head) +
            chunk(b'IDAT', zlib.compress(b''.join(b'\0' + r for r in rows))) + chunk(b'IEND', b''))


def lonlat(z, x, y, fx, fy):
    n = 2 ** z
    lat = math.degrees(math.atan(math.sinh(math.pi * (1 - 2 * (y + fy) / n))))
    return (x + fx) / n * 360 - 180, lat


def image(z, x, y, colour, alpha=False, size=256):
    """A size x size tile, colour(lon, lat) -> tuple per 8 px cell."""
    cell, rows = size // CELLS, []
    for j in range(CELLS):
        row = b''.join(bytes(colour(*lonlat(z, x, y, (i + 0.5) / CELLS, (j + 0.5) / CELLS))) * cell for i in range(CELLS))
        rows += [row] * cell
    return png(rows, alpha)


def land(lon, lat):
    return math.sin(math.radians(lat) * 6) * math.cos(math.radians(lon) * 4) + 0.5 * math.sin(math.radians(lon + lat) * 2)


def precip(lon, lat, t):
    """Intensity in [0,1] of bands drifting east."""
    v = math.sin(math.radians(lat) * 9 + math.radians(lon) * 5 - t / 7200.0) * math.cos(math.radians(lon) * 3 + t / 43200.0)
    return max(0.0, v - 0.2) / 0.8


def temperature(lon, lat, t):
    """Degrees C from latitude, season and local hour."""
    hour = (t / 3600.0 + lon / 15) % 24
    season = math.cos(2 * math.pi * ((t / 86400.0) % 365.25 - 196) / 365.25) * (1 if lat >= 0 else -1)
    return 30 - 0.45 * abs(lat) + season * abs(lat) / 6 + 5 * math.sin(2 * math.pi * (hour - 9) / 24)


def value(layer, lon, lat, t):
    """A field in [0,1]: temperature-like keys use temperature, others precipitation."""
    if 'temp' in layer or 'dew' in layer:
        return min(1.0, max(0.0, (temperature(lon, lat, t) + 40) / 85))
    return precip(lon, lat, t)


def base(style, z, x, y):
    if style == 'overlay':  # coast lines on a clear tile
        return image(z, x, y, lambda lon, lat: (40, 40, 40, 160) if abs(land(lon, lat) - 0.1) < 0.08 else (0, 0, 0, 0), True)
    sea, ground = ((24, 28, 38), (52, 52, 58)) if style == 'basedark' else ((170, 198, 222), (222, 214, 196))
    return image(z, x, y, lambda lon, lat: ground if land(lon, lat) > 0.1 else sea)


def frame(layer, t, z, x, y, step):
    """Data tile: the value at t, t+step and t+2*step in b, g and r, 1..255 (0 means no data)."""
    return image(z, x, y, lambda lon, lat: tuple(1 + int(254 * value(layer, lon, lat, t + k * step)) for k in (2, 1, 0)))


def ramp(layer, v):
    if 'temp' in layer or 'dew' in layer:
        return int(255 * v), 60, int(255 * (1 - v)), 150
    if 'radar' in layer or 'precip' in layer:
        return (0, 0, 0, 0) if v <= 0 else (int(255 * min(1, 2 * v)), int(255 * min(1, 2 - 2 * v)), 0, 90 + int(165 * v))
    return (int(255 * v),) * 3 + (150,)


def features(layer, t, z, x, y):
    """Labels at three places of the tile plus, where it rains, a storm track line and its arrow head."""
    out = []
    for k, (fx, fy) in enumerate(((0.25, 0.3), (0.7, 0.45), (0.4, 0.8))):
        lon, lat = lonlat(z, x, y, fx, fy)
        text = '%d°' % round(temperature(lon, lat, t)) if 'temp' in layer else '%d%%' % round(100 * precip(lon, lat, t))
        out.append({'type': 'Feature', 'geometry': {'type': 'Point', 'coordinates': [round(lon, 4), round(lat, 4)]},
                    'properties': {'id': 'location-%d' % k, 'displayValue': text, 'size': k}})
    lon, lat = lonlat(z, x, y, 0.5, 0.5)
    if precip(lon, lat, t) > 0:
        bearing = (lon * 7 + lat * 3 + t / 3600) % 360
        d = 45.0 / 2 ** z
        end = [round(lon + d * math.sin(math.radians(bearing)), 4), round(lat + d * math.cos(math.radians(bearing)), 4)]
        out.append({'type': 'Feature', 'geometry': {'type': 'LineString', 'coordinates': [[round(lon, 4), round(lat, 4)], end]},
                    'properties': {'id': 'radar-line'}})
        out.append({'type': 'Feature', 'geometry': {'type': 'Point', 'coordinates': end},
                    'properties': {'id': 'radar-arrow-head', 'bearing': round(bearing, 1)}})
    return {'type': 'FeatureCollection', 'features': out}


def varint(n):
    out = bytearray()
    while True:
        out.append(n & 0x7f | (0x80 if n > 0x7f else 0))
        n >>= 7
        if not n:
            return bytes(out)


def field(num, data):
    return varint(num << 3 | 2) + varint(len(data)) + data


def mvt(field_name, t, z, x, y):
    """Vector tile with a 'location' layer of labelled points and one named after the field."""
    tile = b''
    for name, spots in (('location', ((0.25, 0.3), (0.7, 0.45))), (field_name, ((0.4, 0.8), (0.8, 0.15)))):
        body, values = varint(15 << 3) + varint(2) + field(1, name.encode()), b''
        for i, (fx, fy) in enumerate(spots):
            lon, lat = lonlat(z, x, y, fx, fy)
            v = temperature(lon, lat, t) if 'temp' in field_name or 'dew' in field_name else 100 * value(field_name, lon, lat, t)
            geom = b''.join(varint(n) for n in (9, int(fx * 4096) * 2, int(fy * 4096) * 2))
            body += field(2, varint(1 << 3) + varint(i + 1) + field(2, varint(0) + varint(i)) + varint(3 << 3) + varint(1) + field(4, geom))
            values += field(4, field(1, ('%d' % round(v)).encode()))
        tile += field(3, body + field(3, b'displayValue') + values + varint(5 << 3) + varint(4096))
    return tile


def tile(q, base_url, req):
    path = req['path']
    if path.endswith('/_tiles'):
        with LOCK:
            return list(ASKED)
    for pattern, kind in PATTERNS:
        m = pattern.search(path)
        if m:
            break
    else:
        raise KeyError('no tile route: ' + path)
    with LOCK:
        ASKED.append(path)
    g = m.groups()
    z, x, y, ext = int(g[-4]), int(g[-3]), int(g[-2]), g[-1]
    if kind == 'base':
        return 'image/png', base(g[0], z, x, y)
    if kind in ('precip', 'temperature'):
        layer = 'radar' if g[0] == 'local' else 'temperature' if kind == 'temperature' else 'precip'
        return 'image/png', frame(layer, int(g[1]), z, x, y, 200 if g[0] == 'local' else 14400)
    t = int(time.time()) if not g[0].isdigit() else int(g[0])
    if kind == 'labels':
        if ext != 'mvt':
            raise KeyError('no tile route: ' + path)
        return 'application/vnd.mapbox-vector-tile', mvt(g[1], t, z, x, y)
    if ext == 'json':
        return 'application/json', json.dumps(features(g[1], t, z, x, y)).encode('utf-8')
    if g[0] == 'static':
        return 'image/png', base(g[1], z, x, y)
    return 'image/png', image(z, x, y, lambda lon, lat: ramp(g[1], value(g[1], lon, lat, t)), True)


# the paths above when the map settings point at the server itself ({unix} of label tiles is always 'now')
ROUTES = {('GET', p): tile for p in ('/static/', '/tiles/', '/map/', '/now/', '/_tiles')}
