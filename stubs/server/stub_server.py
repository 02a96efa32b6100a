#!/usr/bin/env python3
"""Stand-in for the app's servers on this machine (not the real service): answers the forecast,
time machine, storms, in-app message, FAQ, place search, report and push-registration requests the app's client
(app.net.ForecastApi, app.api.WeatherApi) makes. Forecasts are computed from latitude, longitude
and time; keys are not checked. POSTs are recorded: GET /_received lists them.
Usage: python3 stub_server.py [port]   (0 or none: any free port; the port is printed)"""
import json, math, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

RECEIVED, LOCK = [], threading.Lock()
ICON_SUMMARY = {'clear-day': 'Clear', 'clear-night': 'Clear', 'partly-cloudy-day': 'Partly Cloudy',
                'partly-cloudy-night': 'Partly Cloudy', 'cloudy': 'Overcast', 'rain': 'Rain',
                'snow': 'Snow', 'sleet': 'Sleet', 'wind': 'Windy', 'fog': 'Foggy'}
SPEED = {'us': 2.237, 'uk2': 2.237, 'ca': 3.6}  # m/s to each unit system's wind speed


def wave(lat, lon, t, period, k):
    """Smooth value in [0,1] that drifts with place and time."""
    return 0.5 + 0.5 * math.sin(lat * 0.37 * k + lon * 0.23 + t / period + k)


def units_for(lat, lon, asked):
    if asked in ('us', 'si', 'ca', 'uk2'):
        return asked
    if asked == 'uk':
        return 'uk2'
    if (lat >= 49 or lat >= 45 and lon > -80) and -141 < lon < -52:
        return 'ca'
    if 24 < lat < 49 and -125 < lon < -66:
        return 'us'
    if 49.5 < lat < 61 and -8.5 < lon < 2:
        return 'uk2'
    return 'si'


def weather(lat, lon, t, off, u):
    """Conditions at epoch second t, in SI, converted to units u."""
    day = t / 86400.0
    hour = ((t + off * 3600) / 3600.0) % 24
    season = math.cos(2 * math.pi * (day % 365.25 - 196) / 365.25) * (1 if lat >= 0 else -1)
    temp = 30 - 0.45 * abs(lat) + season * abs(lat) / 6 + 5 * math.sin(2 * math.pi * (hour - 9) / 24) \
        + 3 * (wave(lat, lon, t, 43200, 1) - 0.5)
    cloud = 0.65 * wave(lat, lon, t, 60000, 2) + 0.35 * wave(lat, lon, t, 9000, 10)
    humidity = 0.35 + 0.6 * wave(lat, lon, t, 30000, 3)
    # how windy and how wet a place is does not change with time
    wind = 1 + (5 + 9 * wave(lat, lon, 0, 1, 8)) * wave(lat, lon, t, 50000, 4) ** 2
    intensity = max(0.0, cloud - 0.75) * (4 + 16 * wave(lat, lon, 0, 1, 9))
    ptype = 'snow' if temp < 0 else 'sleet' if temp < 2 else 'rain'
    sun = 6 <= hour < 18
    if intensity > 0.2:
        icon = ptype
    elif wind > 10:
        icon = 'wind'
    elif humidity > 0.93 and cloud > 0.5:
        icon = 'fog'
    elif cloud > 0.8:
        icon = 'cloudy'
    elif cloud > 0.4:
        icon = 'partly-cloudy-' + ('day' if sun else 'night')
    else:
        icon = 'clear-' + ('day' if sun else 'night')
    f = u == 'us'
    spd = SPEED.get(u, 1.0)
    p = {'time': int(t), 'summary': ICON_SUMMARY[icon], 'icon': icon,
         'precipIntensity': round(intensity / (25.4 if f else 1), 4),
         'precipIntensityError': round(intensity * 0.2 / (25.4 if f else 1), 4),
         'precipProbability': round(min(1.0, max(0.0, (cloud - 0.6) * 4)), 2),
         'temperature': round(temp * 1.8 + 32 if f else temp, 2),
         'apparentTemperature': round((temp - wind * 0.3) * 1.8 + 32 if f else temp - wind * 0.3, 2),
         'dewPoint': round((temp - (1 - humidity) * 20) * (1.8 if f else 1) + (32 if f else 0), 2),
         'humidity': round(humidity, 2), 'pressure': round(1013 + 12 * (wave(lat, lon, t, 90000, 5) - 0.5), 1),
         'windSpeed': round(wind * spd, 2), 'windGust': round(wind * 1.6 * spd, 2),
         'windBearing': int(lat * 7 + lon * 3 + t / 3600) % 360, 'cloudCover': round(cloud, 2),
         'uvIndex': int(max(0.0, 10 * math.sin(math.pi * (hour - 6) / 12)) * (1 - cloud / 2)) if sun else 0,
         'visibility': round((2 if icon == 'fog' else 16) / (1.609 if u in ('us', 'uk2') else 1), 2),
         'ozone': round(280 + 60 * wave(lat, lon, t, 100000, 6), 1)}
    if intensity > 0:
        p['precipType'] = ptype
    return p


def day_point(lat, lon, start, off, u):
    hours = [weather(lat, lon, start + 3600 * h, off, u) for h in range(24)]
    hi = max(hours, key=lambda p: p['temperature'])
    lo = min(hours, key=lambda p: p['temperature'])
    wet = max(hours, key=lambda p: p['precipIntensity'])
    ahi = max(hours, key=lambda p: p['apparentTemperature'])
    alo = min(hours, key=lambda p: p['apparentTemperature'])
    doy = (start / 86400.0) % 365.25
    decl = 23.44 * math.sin(2 * math.pi * (doy - 80) / 365.25)
    x = -math.tan(math.radians(max(-66, min(66, lat)))) * math.tan(math.radians(decl))
    half = math.degrees(math.acos(max(-1, min(1, x)))) / 15
    d = dict(hours[12])
    d.update({'time': start, 'sunriseTime': int(start + (12 - half) * 3600), 'sunsetTime': int(start + (12 + half) * 3600),
              'moonPhase': round(((start / 86400.0 - 6.8) / 29.53) % 1, 2),
              'precipIntensityMax': wet['precipIntensity'], 'precipIntensityMaxTime': wet['time'],
              'precipProbability': max(p['precipProbability'] for p in hours),
              'temperatureHigh': hi['temperature'], 'temperatureHighTime': hi['time'],
              'temperatureLow': lo['temperature'], 'temperatureLowTime': lo['time'],
              'temperatureMax': hi['temperature'], 'temperatureMaxTime': hi['time'],
              'temperatureMin': lo['temperature'], 'temperatureMinTime': lo['time'],
              'apparentTemperatureHigh': ahi['apparentTemperature'], 'apparentTemperatureMax': ahi['apparentTemperature'],
              'apparentTemperatureMaxTime': ahi['time'], 'apparentTemperatureLow': alo['apparentTemperature'],
              'apparentTemperatureMin': alo['apparentTemperature'], 'apparentTemperatureMinTime': alo['time']})
    d.pop('temperature'), d.pop('apparentTemperature')
    if wet['precipIntensity'] > 0.4 / (25.4 if u == 'us' else 1):
        d['summary'], d['icon'], d['precipType'] = ICON_SUMMARY[wet.get('precipType', 'rain')], wet.get('precipType', 'rain'), wet.get('precipType', 'rain')
        if d['precipType'] == 'snow':
            d['precipAccumulation'] = round(sum(p['precipIntensity'] for p in hours) * (1 if u == 'us' else 0.1), 2)
    return d


def forecast(q, base, body):
    lat, lon = float(q['lat']), float(q['lon'])
    now = int(q.get('time') or time.time())
    machine = 'time' in q
    u = units_for(lat, lon, q.get('units', 'auto'))
    off = round(lon / 15)
    midnight = (now + off * 3600) // 86400 * 86400 - off * 3600
    tz = 'Etc/GMT' if off == 0 else 'Etc/GMT%+d' % -off
    cur = weather(lat, lon, now, off, u)
    cur['nearestStormDistance'] = 0 if cur['precipIntensity'] > 0 else int(5 + 200 * wave(lat, lon, now, 7000, 7))
    cur['nearestStormBearing'] = int(lon * 11 + now / 600) % 360
    hour0 = midnight if machine else now // 3600 * 3600
    hours = [weather(lat, lon, hour0 + 3600 * h, off, u) for h in range(24 if machine else 169 if q.get('extend') == 'hourly' else 49)]
    days = [day_point(lat, lon, midnight + 86400 * d, off, u) for d in range(1 if machine else 8)]
    doc = {'latitude': lat, 'longitude': lon, 'timezone': tz, 'offset': off, 'currently': cur,
           'hourly': {'summary': hours[0]['summary'] + ' throughout the day.', 'icon': hours[0]['icon'], 'data': hours},
           'daily': {'summary': days[0]['summary'] + ' this week.', 'icon': days[0]['icon'], 'data': days},
           'flags': {'units': u, 'sources': ['stub']}}
    if not machine:
        m0 = now // 60 * 60
        mins = [{k: v for k, v in weather(lat, lon, m0 + 60 * i, off, u).items()
                 if k in ('time', 'precipIntensity', 'precipIntensityError', 'precipProbability', 'precipType')}
                for i in range(61)]
        doc['minutely'] = {'summary': cur['summary'] + ' for the hour.', 'icon': cur['icon'], 'data': mins}
        alerts = []
        gust = max(hours, key=lambda p: p['windGust'])
        if gust['windGust'] > 17 * SPEED.get(u, 1.0):
            alerts.append(('Wind Advisory', 'advisory', 'Gusts up to %s expected.' % gust['windGust'], gust['time']))
        wet = max(days, key=lambda d: d['precipIntensityMax'])
        if wet['precipIntensityMax'] > 3.5 / (25.4 if u == 'us' else 1):
            alerts.append(('Flood Watch', 'watch', 'Heavy %s possible.' % wet.get('precipType', 'rain'), wet['time']))
        doc['alerts'] = [{'title': a[0], 'severity': a[1], 'description': a[2], 'time': now, 'expires': a[3] + 21600,
                          'uri': '%s/alerts/%d?lat=%.2f&lon=%.2f' % (base, i, lat, lon)} for i, a in enumerate(alerts)]
    return doc


def message(q, base, body):
    return {'dialogTitle': 'Welcome', 'dialogMessage': 'Forecasts here come from the <b>local stub server</b>.',
            'dialogButton': 'OK', 'link': base + '/premium', 'forecastTitleA': 'Premium',
            'forecastMessageA': 'Next-hour alerts and more.', 'notificationsTitle': 'Alerts',
            'notificationsMessage': 'Subscribe to get alerts.', 'widgetsTitle': 'Widgets', 'widgetsMessage': 'Add a widget.'}


def faq(q, base, body):
    return {'android': [
        {'title': 'Forecasts', 'questions': [
            {'title': 'How often is the forecast updated?', 'answer': 'Every time you open or refresh the app.'},
            {'title': 'How do I change units?', 'answer': ['Open settings.', 'Pick units.'], 'type': 'ol'}]},
        {'title': 'Notifications', 'questions': [
            {'title': 'Which alerts can I get?', 'answer': ['Next-hour precipitation', 'Government alerts'],
             'type': 'ul', 'additionalTextStart': 'With a subscription:', 'link': base + '/help'}]},
        {'title': 'Empty', 'questions': []}]}


PLACES = [('San Francisco, CA, USA', 37.7749, -122.4194), ('San Diego, CA, USA', 32.7157, -117.1611),
          ('New York, NY, USA', 40.7128, -74.006), ('London, England, United Kingdom', 51.5074, -0.1278),
          ('Paris, France', 48.8566, 2.3522), ('Berlin, Germany', 52.52, 13.405), ('Tokyo, Japan', 35.6762, 139.6503),
          ('Sydney, NSW, Australia', -33.8688, 151.2093), ('Santiago, Chile', -33.4489, -70.6693),
          ('Cairo, Egypt', 30.0444, 31.2357), ('Mumbai, India', 19.076, 72.8777), ('Toronto, ON, Canada', 43.6532, -79.3832),
          ('Reykjavik, Iceland', 64.1466, -21.9426), ('Nairobi, Kenya', -1.2921, 36.8219)]


def autocomplete(q, base, body):
    """Places whose label has a word starting with the text, nearest the focus point first."""
    text = q['text'].strip().lower()
    lat, lon = float(q.get('focus.point.lat', 0)), float(q.get('focus.point.lon', 0))
    found = [p for p in PLACES if p[0].lower().startswith(text)
             or any(w.startswith(text) for w in p[0].lower().replace(',', ' ').split())]
    if 'focus.point.lat' in q:
        found.sort(key=lambda p: (p[1] - lat) ** 2 + (p[2] - lon) ** 2)
    return {'type': 'FeatureCollection', 'features': [
        {'type': 'Feature', 'geometry': {'type': 'Point', 'coordinates': [p[2], p[1]]},
         'properties': {'label': p[0], 'name': p[0].split(',')[0], 'layer': 'locality'}} for p in found]}


def storms(q, base, body):
    """The places where it rains hardest at the time of the request, wettest first."""
    now = time.time()
    wet = sorted(PLACES, key=lambda p: -weather(p[1], p[2], now, round(p[2] / 15), 'si')['precipIntensity'])
    return {'storms': [{'latitude': p[1], 'longitude': p[2], 'city': p[0]} for p in wet[:3]]}


def received(q, base, body):
    with LOCK:
        return list(RECEIVED)


def record(q, base, body):
    with LOCK:
        RECEIVED.append(body)
    return {'ok': True}


# (method, path prefix) -> handler(query, base URL, request) returning a JSON-able object or
# (content type, bytes); the longest matching prefix wins.
ROUTES = {('GET', '/forecast'): forecast, ('GET', '/internal/messages/'): message,
          ('GET', '/internal/faq.json'): faq,
          ('GET', '/v1/autocomplete'): autocomplete, ('GET', '/_received'): received, ('GET', '/storms'): storms,
          ('POST', '/report'): record, ('POST', '/notifications/register'): record}
ROUTES.update(__import__('tiles').ROUTES)  # map tiles: stubs/server/tiles.py


class Handler(BaseHTTPRequestHandler):
    def answer(self, method):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        match = [r for r in ROUTES if r[0] == method and url.path.startswith(r[1])]
        code, body = 404, {'error': 'no route'}
        if match:
            route = max(match, key=lambda r: len(r[1]))
            try:
                raw = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')
                req = {'path': url.path, 'query': q, 'agent': self.headers.get('User-Agent'), 'body': json.loads(raw or 'null')}
                code, body = 200, ROUTES[route](q, 'http://%s' % self.headers.get('Host'), req)
            except (KeyError, ValueError) as e:
                code, body = 400, {'error': str(e)}
        ctype, data = body if isinstance(body, tuple) else ('application/json', json.dumps(body).encode('utf-8'))
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer('GET')

    def do_POST(self):
        self.answer('POST')

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.headers.get('User-Agent') if self.headers else '', fmt % args))


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
