/*
 * Builds the overlay for one map tile off the main thread. It reuses or downloads a static base
 * image, then downloads the time-dependent image for the timestamp. It then downloads the same
 * tile as JSON features and turns them into line, arrow and text items positioned in view pixels.
 * isCancelled is checked between network steps, so a cancelled task stops early. The finished
 * MapOverlay goes through onPostExecute to a weakly held TileCallback, together with the grid cell
 * it was created for.
 */
package app.tasks;

import app.map.overlay.ArrowItem;
import app.map.overlay.BitmapItem;
import app.map.overlay.LineItem;
import app.map.overlay.MapOverlay;
import app.map.overlay.TextItem;
import app.map.style.LineStyle;
import app.map.style.MarkerStyle;
import app.map.style.TextStyle;
import app.net.ForecastApi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.AsyncTask;

import app.util.AppResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapLoadTask extends AsyncTask<Void, Integer, MapOverlay> {
    public interface TileCallback {
        void onTileLoaded(MapLoadTask task, int x, int y, MapOverlay tile);
    }

    public final WeakReference<TileCallback> callback;
    /**
     * Base image supplied by the caller to skip downloading it again; when it is null,
     * doInBackground fetches it and stores it back here, so the returned overlay carries it for
     * reuse.
     */
    public BitmapItem baseTile;

    /**
     * Grid cell of the view, passed back unchanged to onTileLoaded; distinct from offsetX and
     * offsetY, which are the map tile column and row subtracted from fractional tile coordinates
     * when items are placed.
     */
    public final int tileX;
    public final int tileY;

    public final String apiKey;
    public final int zoom;
    public final int offsetX;
    public final int offsetY;
    /**
     * bounds is the tile's full rectangle in view pixels and may reach past the view edges;
     * clipBounds is the part inside the view and decides which labels are kept.
     */
    public final RectF bounds;
    public final RectF clipBounds;
    public final TextStyle labelStyle;
    public final LineStyle lineStyle;
    public final MarkerStyle markerStyle;

    public final long timestamp;
    public final String styleId;
    public final String staticStyle;
    public final String token;
    public final String locale;

    public MapLoadTask(TileCallback callback, BitmapItem baseTile, int tileX, int tileY, String apiKey,
                       int zoom, int offsetX, int offsetY, String styleId, String staticStyle, long timestamp,
                       RectF bounds, RectF clipBounds, TextStyle labelStyle, LineStyle lineStyle,
                       MarkerStyle markerStyle, String token, String locale) {
        this.callback = new WeakReference<>(callback);
        this.baseTile = baseTile;

        this.tileX = tileX;
        this.tileY = tileY;

        this.apiKey = apiKey;
        this.zoom = zoom;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.styleId = styleId;
        this.staticStyle = staticStyle;

        this.timestamp = timestamp;
        this.bounds = bounds;
        this.clipBounds = clipBounds;
        this.labelStyle = labelStyle;
        this.lineStyle = lineStyle;
        this.markerStyle = markerStyle;
        this.token = token;
        this.locale = locale;
    }

    public Bitmap decodeBitmap(byte[] rawImage) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inScaled = false; // Do not scale
        decodeOptions.inDither = false; // Do not dither
        decodeOptions.inPreferQualityOverSpeed = true; // Prefer image quality
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // 32 bits per pixel
        // The first attempt decodes at full 32-bit quality without density scaling; if that yields
        // null, a second decode with default options is tried, and null is returned when both
        // fail.
        Bitmap image = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, decodeOptions);
        if(image == null) {
            // If image could not be decoded, try again very basic
            image = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
        }
        return image;
    }

    public BitmapItem loadStaticTile(String urlString) {
        return loadTile(urlString);
    }

    public BitmapItem loadDynamicTile(String urlString) {
        return loadTile(urlString);
    }

    public byte[] fetchBytes(String urlString) {
        Object result = ForecastApi.fetch(urlString, 1, locale,
                "map", false, 0).body;
        // Any body that is not a byte array, including a missing one, becomes null, which loadTile
        // turns into an item without a bitmap.
        return (result instanceof byte[]) ? (byte[]) result : null;
    }

    @Override
    public MapOverlay doInBackground(Void... args) {
        if(isCancelled()) {
            return null;
        }

        //create static tile item
        if(baseTile == null) {
            String urlString = AppResources.getMapTileUrl(apiKey, "static", staticStyle,
                    zoom, offsetX, offsetY, "png", token);
            // Runs only when no base tile was handed in, so a reload for the same location and
            // base style downloads just the dynamic image and the JSON.
            baseTile = loadStaticTile(urlString);
        }
        if(isCancelled()) {
            return null;
        }

        //load dynamic tile
        String urlString = AppResources.getMapTileUrl(apiKey, timestamp, styleId, zoom,
                offsetX, offsetY, "png", token);
        BitmapItem dynamicTile = loadDynamicTile(urlString);
        if(isCancelled()) {
            return null;
        }

        //build overlay items
        HashMap<String, TextItem> nameItems = new HashMap<>();
        HashMap<String, LineItem> lineItems = new HashMap<>();
        HashMap<String, ArrowItem> arrowItems = new HashMap<>();

        //get the radar data
        urlString = AppResources.getMapTileUrl(apiKey, timestamp, styleId, zoom, offsetX,
                offsetY, "json", token);
        Object result = ForecastApi.fetch(urlString, 0, locale,
                "map", false, 0).body;
        JSONObject data;
        // A non-string body or unparsable JSON leaves data null, which yields an overlay with both
        // images but no items rather than failing the tile.
        if(result instanceof String) {
            try {
                data = new JSONObject((String) result);
            } catch(JSONException e) {
                data = null;
            }
        } else {
            data = null;
        }
        if(data != null) {
            final JSONArray features = data.optJSONArray("features");
            if(features != null) {
                for(int i = 0; i < features.length(); i++) {
                    final JSONObject feature;
                    try {
                        feature = features.getJSONObject(i);
                    } catch(JSONException e) {
                        // An entry that is not an object ends the loop, so later features are
                        // ignored; features missing properties or geometry are only skipped.
                        break;
                    }

                    JSONObject properties = feature.optJSONObject("properties");
                    JSONObject geometry = feature.optJSONObject("geometry");
                    if(properties == null || geometry == null) {
                        continue;
                    }

                    String type = geometry.optString("type", "");
                    String layerId = properties.optString("id", "");
                    // Features are dispatched on geometry type and on a substring of the id. A
                    // Point with location becomes a label, a Point with radar-arrow-head becomes
                    // an arrow, and a LineString with radar-line becomes a line. Anything else is
                    // ignored.
                    switch(type) {
                        case "Point":
                            if(layerId.contains("location")) {
                                addMarker(nameItems,
                                        properties.optString("displayValue"),
                                        properties.optLong("size", 0),
                                        geometry.optJSONArray("coordinates"));
                            } else if(layerId.contains("radar-arrow-head")) {
                                addRadarArrow(arrowItems,
                                        geometry.optJSONArray("coordinates"),
                                        properties.optDouble("bearing"));
                            }
                            break;
                        case "LineString":
                            if(layerId.contains("radar-line")) {
                                addRadarLine(lineItems,
                                        geometry.optJSONArray("coordinates"));
                            }
                            break;
                    }
                }
            }
        }

        // List order sets drawing order, since onDraw draws items in sequence: lines first, then
        // arrows, then labels on top. Order within each group follows HashMap iteration and is not
        // fixed.
        ArrayList<MapOverlay.OverlayItem> items = new ArrayList<>(lineItems.values());
        items.addAll(arrowItems.values());
        items.addAll(nameItems.values());

        if(isCancelled()) {
            return null;
        }

        return new MapOverlay(baseTile, dynamicTile, items);
    }

    @Override
    public void onPostExecute(MapOverlay overlay) {
        // AsyncTask calls onPostExecute only for tasks that were not cancelled, so the callback
        // never sees the null returned on cancellation; the task itself is passed so the receiver
        // can drop it from its pending list.
        super.onPostExecute(overlay);
        TileCallback cb = callback.get();
        if(cb != null) {
            cb.onTileLoaded(this, tileX, tileY, overlay);
        }
    }

    public final BitmapItem loadTile(String urlString) {
        byte[] rawImage = fetchBytes(urlString);
        Bitmap image = (rawImage != null) ? decodeBitmap(rawImage) : null;
        // The item is created even when download or decoding failed, leaving it without a bitmap.
        return new BitmapItem(image, bounds);
    }

    public final void addMarker(HashMap<String, TextItem> items, String value, long size,
                           JSONArray coords) {
        if(value == null || coords == null) {
            return;
        }

        double lat = coords.optDouble(1, 0);
        double lon = coords.optDouble(0, 0);
        // The key is latitude and longitude rounded to three decimals plus the label text, so the
        // same label at almost the same spot is added once.
        String sizeClass = String.format(Locale.US, "%.3f,%.3f,%s", lat, lon, value);
        if(items.containsKey(sizeClass)) {
            return;
        }

        int tileWidth = (int) bounds.width();
        int xMax = tileWidth;
        int yMax = tileWidth;
        // The fractional tile coordinate minus the tile origin gives the position inside the tile,
        // scaled by tile width and shifted by the tile's view origin. For example, lonToTileX
        // 10.25, offsetX 10, width 256 and bounds.left -40 give labelX 256 * 0.25 - 40 = 24.
        float labelX = (float) ((xMax * (AppResources.lonToTileX(lon, zoom) - offsetX)) + bounds.left);
        float labelY = (float) ((yMax * (AppResources.latToTileY(lat, zoom) - offsetY)) + bounds.top);
        TextItem newItem = new TextItem(value, size, this.labelStyle, labelX, labelY);

        // Text bounds are padded by the label style offset on every side, so kept labels stay that
        // far apart and that far from the clip edge.
        RectF markerBounds = new RectF(
                newItem.bounds.left - this.labelStyle.offset,
                newItem.bounds.top - this.labelStyle.offset,
                newItem.bounds.right + this.labelStyle.offset,
                newItem.bounds.bottom + this.labelStyle.offset
        );

        // Only keep labels fully inside the clip area that don't overlap an earlier label
        boolean visible = clipBounds.contains(markerBounds);
        boolean collision = false;
        if(visible) {
            // Only labels already accepted for this tile are checked, so the earlier feature in
            // array order wins a collision.
            for(TextItem item : items.values()) {
                if(RectF.intersects(item.bounds, markerBounds)) {
                    collision = true;
                    break;
                }
            }
        }

        if(visible && !collision) {
            items.put(sizeClass, newItem);
        }
    }

    public final void addRadarLine(HashMap<String, LineItem> items, JSONArray coords) {
        if(coords == null) {
            return;
        }

        // Only the first two points of the LineString are used; with fewer than two, or with
        // non-array points, nothing is added.
        final JSONArray firstPoint = coords.optJSONArray(0);
        final JSONArray lastPoint = coords.optJSONArray(1);
        if(firstPoint == null || lastPoint == null) {
            return;
        }

        Pair<Double, Double> start = new Pair<>(
                firstPoint.optDouble(1, 0), // Lat
                firstPoint.optDouble(0, 0) // Lon
        );

        Pair<Double, Double> end = new Pair<>(
                lastPoint.optDouble(1, 0), // Lat
                lastPoint.optDouble(0, 0) // Lon
        );

        // Both endpoints rounded to three decimals form the key, so a repeated segment is added
        // once; the reversed segment gets a different key.
        String coordsKey = String.format(Locale.US, "%.3f,%.3f,%.3f,%.3f",
                start.getFirst(), start.getSecond(), end.getFirst(), end.getSecond());
        if(items.containsKey(coordsKey)) {
            return;
        }

        LineItem newItem = new LineItem(bounds.top, bounds.left,
                (int) bounds.width(), zoom, offsetX, offsetY, start, end, this.lineStyle);
        items.put(coordsKey, newItem);
    }

    /**
     * bearing comes from optDouble without a default, which yields NaN when the property is
     * absent.
     */
    public final void addRadarArrow(HashMap<String, ArrowItem> items, JSONArray coords, double bearing) {
        if(coords == null) {
            return;
        }

        double lat = coords.optDouble(1, 0);
        double lon = coords.optDouble(0, 0);
        String coordsKey = String.format(Locale.US, "%.3f,%.3f", lat, lon);
        if(items.containsKey(coordsKey)) {
            return;
        }

        ArrowItem newItem = new ArrowItem(bounds.top, bounds.left,
                (int) bounds.width(), zoom, offsetX, offsetY, lat, lon, bearing, markerStyle);
        items.put(coordsKey, newItem);
    }
}
