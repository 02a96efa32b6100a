/*
 * Builds a cached remote tile source and its layer settings for one of two base maps, chosen by
 * the view mode passed to the constructor.
 */
package net.bravidex.darksky;

import android.app.Activity;

import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.RemoteTileSource;

import java.io.File;

public class BaseMapDataSource {
    MaplyBaseController baseControl;
    RemoteTileSource remoteTileSource;
    int drawPriority = 0;
    boolean coverPoles = false;
    boolean handleEdges = false;
    QuadImageTileLayer.ImageFormat imageFormat = QuadImageTileLayer.ImageFormat.MaplyImageUShort565;

    BaseMapDataSource(Activity mainActivity, MaplyBaseController inBaseControl,SelectViewGroup.SelectViewMode viewMode) {
        RemoteTileInfo tileInfo;
        String cacheDirName;

        // Precipitation mode draws at priority 0 in 16-bit RGB 565 with no alpha and covers the
        // poles and tile edges; any other mode draws at priority 200 in ARGB 4444, which keeps an
        // alpha channel.
        if(viewMode == SelectViewGroup.SelectViewMode.PrecipMode) {
            cacheDirName = "darksky_precip_basemap";
            tileInfo = new RemoteTileInfo("https://api.tiles.mapbox.com/v4/exampleuser.precipmap/","png?access_token=YOUR_MAPBOX_ACCESS_TOKEN",0,22);
            drawPriority = 0;
            imageFormat = QuadImageTileLayer.ImageFormat.MaplyImageUShort565;
            coverPoles = true;
            handleEdges = true;
        } else {
            cacheDirName = "darksky_temp_basemap";
            tileInfo = new RemoteTileInfo("https://api.tiles.mapbox.com/v4/exampleuser.tempmap/","png?access_token=YOUR_MAPBOX_ACCESS_TOKEN",0,22);
            drawPriority = 200;
            imageFormat = QuadImageTileLayer.ImageFormat.MaplyImageUShort4444;
            coverPoles = false;
            handleEdges = false;
        }

        remoteTileSource = new RemoteTileSource(tileInfo);
        // Each mode caches into its own folder under the app cache directory; mkdir returns false
        // when the folder already exists, and that result is ignored.
        File cacheDir = new File(mainActivity.getCacheDir(),cacheDirName);
        cacheDir.mkdir();
        remoteTileSource.setCacheDir(cacheDir);
    }
}
