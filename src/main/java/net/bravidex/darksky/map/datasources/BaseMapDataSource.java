/*
 * Configures a remote image tile source for the base map drawn with the weather layers, with its
 * tile cache in a subfolder of the app cache directory. The constructor picks one of two fixed
 * TileJSON specs from the view mode, parses it, and sets the public drawing fields that callers
 * read when they build the tile layer. Precipitation forecast and radar modes share one spec and
 * cache folder, and every other mode gets the second.
 */
package net.bravidex.darksky.map.datasources;

import com.crashlytics.android.Crashlytics;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.RemoteTileSource;

import java.io.File;

import net.bravidex.darksky.map.views.SelectViewGroup;
import net.bravidex.darksky.util.DLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseMapDataSource
{
    // General properties of the base map
    public int drawPriority = 0;
    /**
     * The constructor sets drawPriority, coverPoles, handleEdges and imageFormat in both switch
     * branches, so these initial values are always replaced.
     */
    public boolean coverPoles = false;
    public boolean handleEdges = false;

    public QuadImageTileLayer.ImageFormat imageFormat = QuadImageTileLayer.ImageFormat.MaplyImageUShort565;

    public RemoteTileSource remoteTileSource;

    /**
     * viewMode must not be null, because switching on a null enum throws a NullPointerException.
     */
    public BaseMapDataSource(File appCacheDir, MaplyBaseController inBaseControl, SelectViewGroup.SelectViewMode viewMode) {
        final String jsonString;
        final String cacheDirName;
        final RemoteTileInfo tileInfo;
        switch (viewMode) {
            case PrecipForecastMode:
            case RadarMode:
                // This branch draws first, at priority 0, with opaque 565 pixels, and turns on
                // pole coverage and edge handling.
                cacheDirName = "darksky_precip_basemap";
                jsonString = "{\"tiles\":[\"https://maps1.weathermaps.example/static/base/{z}/{x}/{y}.png\",\"https://maps2.weathermaps.example/static/base/{z}/{x}/{y}.png\",\"https://maps3.weathermaps.example/static/base/{z}/{x}/{y}.png\",\"https://maps4.weathermaps.example/static/base/{z}/{x}/{y}.png\"],\"minzoom\":1,\"maxzoom\":11,\"bounds\":[-180, -85.05112877980659, 180, " +
                    "85.0511287798066],\"tilejson\": \"2.1.0\",\"version\": \"1.0.0\",\"attribution\": \"OSM contributors\"}";

                tileInfo = tileInfoFromJSON(jsonString);
                drawPriority = 0;
                imageFormat = QuadImageTileLayer.ImageFormat.MaplyImageUShort565;
                coverPoles = true;
                handleEdges = true;
                break;
            default:
                // The default branch draws at priority 200 with 4444 pixels, which keep an alpha
                // channel, and leaves pole coverage and edge handling off.
                cacheDirName = "darksky_temp_basemap";
                jsonString = "{\"tiles\":[\"https://maps1.weathermaps.example/static/overlay/{z}/{x}/{y}.png\",\"https://maps2.weathermaps.example/static/overlay/{z}/{x}/{y}.png\",\"https://maps3.weathermaps.example/static/overlay/{z}/{x}/{y}.png\",\"https://maps4.weathermaps.example/static/overlay/{z}/{x}/{y}.png\"],\"minzoom\":1,\"maxzoom\":11,\"bounds\":[-180, -85.05112877980659, 180, " +
                        "85.0511287798066],\"tilejson\": \"2.1.0\",\"version\": \"1.0.0\",\"attribution\": \"<a href='http://openstreetmap.org'>OSM contributors</a>\"}";
                tileInfo = tileInfoFromJSON(jsonString);
                drawPriority = 200;
                imageFormat = QuadImageTileLayer.ImageFormat.MaplyImageUShort4444;
                coverPoles = false;
                handleEdges = false;
                break;
        }

        remoteTileSource = new RemoteTileSource(inBaseControl,tileInfo);
        remoteTileSource.debugOutput = false;
        File cacheDir = new File(appCacheDir,cacheDirName);
        // mkdir creates only the last folder level and its result is ignored, so an existing
        // folder is simply reused.
        cacheDir.mkdir();
        remoteTileSource.setCacheDir(cacheDir);
    }

    /**
     * Returns null, after logging the exception and the spec text, if the string is not valid
     * JSON. Other exceptions from the RemoteTileInfo constructor are not caught here.
     */
    private static RemoteTileInfo tileInfoFromJSON(String jsonString) {
        RemoteTileInfo info = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            info = new RemoteTileInfo(json);
        } catch(JSONException e) {
            Crashlytics.logException(e);
            DLog.e("BaseMapDataSource", "parseJson (string=" + jsonString + "): ", e);
        }

        return info;
    }
}
