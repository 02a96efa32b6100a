// Stand-in for WhirlyGlobe-Maply's RemoteTileInfo: not the real library; tile URL (baseURL+z/x/y+ext or TileJSON template), zoom range, time key; HTTP fetch with file cache.
package com.mousebird.maply;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A cached file is used however old it is; only a new time key forces a fresh download, or, when
 * there is no time key, a new URL.
 */
public class RemoteTileInfo {
  final String baseURL, ext;
  final int minZoom, maxZoom;
  String timeKey;

  public RemoteTileInfo(String baseURL, String ext, int minZoom, int maxZoom) {
    this.baseURL = baseURL;
    this.ext = ext;
    this.minZoom = minZoom;
    this.maxZoom = maxZoom;
  }

  public RemoteTileInfo(JSONObject tileJson) {
    this(firstTile(tileJson.optJSONArray("tiles")), null, tileJson.optInt("minzoom", 0), tileJson.optInt("maxzoom", 22));
  }

  private static String firstTile(JSONArray tiles) { return tiles != null ? tiles.optString(0, null) : null; }

  public void setTimeKey(String key) { timeKey = key; }

  public String tileURL(MaplyTileID t) {
    if (baseURL.contains("{z}"))
      return baseURL.replace("{z}", "" + t.level).replace("{x}", "" + t.x).replace("{y}", "" + t.y);
    return baseURL + t.level + "/" + t.x + "/" + t.y + (ext != null ? "." + ext : "");
  }

  // The tile's bytes from cacheDir (when set) or from its URL; null outside the zoom range.
  public byte[] fetchTile(MaplyTileID t, File cacheDir) throws IOException {
    if (baseURL == null || t.level < minZoom || t.level > maxZoom) return null;
    String url = tileURL(t), key = timeKey != null ? timeKey : Integer.toHexString(url.hashCode());
    // Tile 3/4/5 under key k is cached as 3_4_5_k, and any other unsafe character becomes an
    // underscore.
    File f = cacheDir == null ? null : new File(cacheDir, (t.level + "_" + t.x + "_" + t.y + "_" + key).replaceAll("[^\\w.?-]", "_"));
    if (f != null && f.isFile()) return Files.readAllBytes(f.toPath());
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try (InputStream in = c.getInputStream()) {
      byte[] data = in.readAllBytes();
      if (f != null && (cacheDir.isDirectory() || cacheDir.mkdirs())) Files.write(f.toPath(), data);
      return data;
    } finally {
      c.disconnect();
    }
  }
}
