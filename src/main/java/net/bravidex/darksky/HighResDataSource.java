/*
 * Builds an animated precipitation-radar tile source covering a fixed window of past frames. The
 * constructor fixes the window once: 18 frames, 600 seconds apart, aligned to the interval and
 * ending before the given time. buildTileSource turns each frame into a remote tile description
 * and bundles them into one multiplexed source with a lazily created disk cache. The DataSource
 * getters report that same window, frame spacing and cache lifetime.
 */
package net.bravidex.darksky;

import android.app.Activity;

import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MultiplexTileSource;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import java.io.File;

public class HighResDataSource implements DataSource {

    static int               spotNumFrames = 18;
    static int               imgInterval = 600;
    static boolean           UseJPEG = false;

    Activity                 activity;
    MaplyBaseController      baseControl;
    File                     cacheDir = null;

    double                   startTime, currentTime;

    HighResDataSource(Activity inActivity, MaplyBaseController inBaseControl, double curTime)
    {
        currentTime = curTime;
        // Worked example: curTime 100000 gives 100000 − 10800 = 89200, and the next line rounds it
        // down to 88800 (89200 % 600 = 400).
        startTime = currentTime - imgInterval*spotNumFrames;
        startTime = startTime - startTime % imgInterval;
        activity = inActivity;
        baseControl = inBaseControl;
    }

    public MultiplexTileSource buildTileSource()
    {
        // Rounds the current time down to the interval (100000 becomes 99600), so the query suffix
        // changes once per 600-second step.
        long now = (long)(currentTime - currentTime % imgInterval);

        long time = (long)startTime;
        RemoteTileInfo[] tileSources = new RemoteTileInfo[spotNumFrames];
        for (int ii=0;ii<spotNumFrames;ii++) {
            String imgURL = "http://radar-tiles.example/tiles/precip/local/" + time + "/";
            String ext = ((UseJPEG)? "jpg?" : "png?") + "?" + now;

            // The zoom range is limited to levels 2 through 7.
            RemoteTileInfo tileInfo = new RemoteTileInfo(imgURL, ext,2,7);
            // The frame's start time in seconds serves as its key, for example "88800", then
            // "89400", and so on.
            tileInfo.setTimeKey("" + time);
            tileSources[ii] = tileInfo;

            time += imgInterval;
        }


        MultiplexTileSource tileSource = new MultiplexTileSource(baseControl, tileSources, new SphericalMercatorCoordSystem());
        tileSource.setCacheDir(getCacheDir());

        return tileSource;
    }

    @Override
    public File getCacheDir() {
        if (cacheDir != null) {
            return cacheDir;
        }

        String cacheDirName = "darksky_highres_radar";

        // The directory is created once and reused on later calls; the result of mkdir is ignored.
        cacheDir = new File(activity.getCacheDir(), cacheDirName);
        cacheDir.mkdir();
        return cacheDir;
    }

    @Override
    public long getCacheLength() {
        // (18 + 2) × 600 = 12000 seconds, two intervals longer than the frame window.
        return ((spotNumFrames + 2) * imgInterval);
    }

    @Override
    public double getStartTime() {
        return startTime;
    }

    @Override
    public double getEndTime() {
        // One interval past the last frame: 88800 + 10800 = 99600.
        return startTime + imgInterval*spotNumFrames;
    }

    @Override
    public double getFrameInterval() {
        return imgInterval;
    }
}
