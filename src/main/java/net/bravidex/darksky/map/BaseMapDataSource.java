/*
 * Builds the remote raster tile source for the map drawn under the weather layers, choosing one of
 * two TileJSON specs by view mode. The constructor parses the chosen spec through tileInfoFromJSON
 * and stores the drawing settings that go with it in public fields. It then gives the new
 * RemoteTileSource its own folder under the activity cache directory.
 */
package net.bravidex.darksky.map;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.RemoteTileSource;

import java.io.File;

import net.bravidex.darksky.util.DLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles building the data source for the basemap
 */
public class BaseMapDataSource {

    MaplyBaseController baseControl;
    public RemoteTileSource remoteTileSource;
    public int drawPriority = 0;
    public boolean coverPoles = false;
    public boolean handleEdges = false;
    public QuadImageTileLayer.ImageFormat imageFormat = QuadImageTileLayer.ImageFormat.MaplyImageUShort565;

    public BaseMapDataSource(Activity activity,MaplyBaseController baseControl,SelectViewGroup.SelectViewMode viewMode) {
        // The basemap is different depending on the corresponding layer type
        RemoteTileInfo tileInfo = null;
        String dirName = "";
        // Precipitation based layer
        if (viewMode == SelectViewGroup.SelectViewMode.PrecipMode) {
            // Both specs list four mirror host templates with zoom levels 1 through 11 and the Web
            // Mercator latitude limits of about ±85.05 degrees.
            tileInfo = tileInfoFromJSON("{\"tiles\":[\"https://maps1.weathertiles.example/static/base/{z}/{x}/{y}.png\",\"https://maps2.weathertiles.example/static/base/{z}/{x}/{y}.png\",\"https://maps3.weathertiles.example/static/base/{z}/{x}/{y}.png\",\"https://maps4.weathertiles.example/static/base/{z}/{x}/{y}.png\"],\"minzoom\":1,\"maxzoom\":11,\"bounds\":[-180, -85.05112877980659, 180, 85.0511287798066],\"tilejson\": \"2.1.0\",\"version\": \"1.0.0\",\"attribution\": \"OSM contributors\"}");
            dirName = "darksky_precip_basemap";
            drawPriority = 0;
            // 565 packs each pixel into 16 bits with no alpha channel, which suits an opaque
            // bottom layer.
            imageFormat = QuadImageTileLayer.ImageFormat.MaplyImageUShort565;
            coverPoles = true;
            handleEdges = true;
        } else {
            tileInfo = tileInfoFromJSON("{\"tiles\":[\"https://maps1.weathertiles.example/static/overlay/{z}/{x}/{y}.png\",\"https://maps2.weathertiles.example/static/overlay/{z}/{x}/{y}.png\",\"https://maps3.weathertiles.example/static/overlay/{z}/{x}/{y}.png\",\"https://maps4.weathertiles.example/static/overlay/{z}/{x}/{y}.png\"],\"minzoom\":1,\"maxzoom\":11,\"bounds\":[-180, -85.05112877980659, 180, 85.0511287798066],\"tilejson\": \"2.1.0\",\"version\": \"1.0.0\",\"attribution\": \"<a href='http://openstreetmap.org'>OSM contributors</a>\"}");
            dirName = "darksky_temp_basemap";
            drawPriority = 200;
            // 4444 keeps four bits of alpha per pixel, so transparent parts of these tiles let
            // whatever lies beneath show through.
            imageFormat = QuadImageTileLayer.ImageFormat.MaplyImageUShort4444;
            coverPoles = false;
            handleEdges = false;
        }

        remoteTileSource = new RemoteTileSource(baseControl,tileInfo);
        remoteTileSource.debugOutput = false;

        // Each mode gets its own folder, so tiles from the two specs never share cache entries.
        File cacheDir = new File(activity.getCacheDir(),dirName);
        cacheDir.mkdir();
        remoteTileSource.setCacheDir(cacheDir);
    }

    /**
     * Takes the JSON spec for a tile source and creates a RemoteTileInfo object.
     */
    private static RemoteTileInfo tileInfoFromJSON(String jsonStr)
    {
        // On a JSONException the error is reported to Crashlytics and DLog along with the full
        // input text, and null is returned.
        RemoteTileInfo tileInfo = null;
        try {
            JSONObject json = new JSONObject(jsonStr);
            tileInfo = new RemoteTileInfo(json);

        } catch (JSONException e) {
            Crashlytics.logException(e);
            DLog.e("BaseMapDataSource", "parseJson (string=" + jsonStr + "): ", e);
        }
        return tileInfo;
    }
}
