/*
 * Describes the short-range radar animation as 18 frames spaced ten minutes apart, ending on the
 * ten-minute boundary at or before the current time. buildTileSource turns that window into one
 * RemoteTileInfo per frame, keyed by the frame's start second, and joins them in a
 * MultiplexTileSource. getCacheDir creates the cache folder the first time it is called.
 */
package net.bravidex.darksky.map;

import android.app.Activity;

import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MultiplexTileSource;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import java.io.File;

public class HighResDataSource implements DataSource
{
	static int spotNumFrames = 18;
	static int imgInterval = 10 * 60;
	static boolean UseJPEG = false;
	File cacheDir = null;
	Activity activity = null;
	MaplyBaseController baseControl = null;
	double currentTime,startTime;

    public HighResDataSource(Activity activity, MaplyBaseController baseControl, double currentTime) {
		this.currentTime = currentTime;
		// Example: a currentTime of 1,000,000 gives 989,200, which the next line floors to
		// 988,800. Because 10,800 is a multiple of 600, getEndTime then returns 999,600.
		startTime = this.currentTime - spotNumFrames * imgInterval;
		startTime = startTime - (startTime % imgInterval);
		this.activity = activity;
		this.baseControl = baseControl;
	}

    @Override
    public MultiplexTileSource buildTileSource() {
        // In the example, frame keys run 988,800, 989,400 and so on up to 999,000. imgTimeStamp is
        // 999,600 there and is appended after the extension, so the URLs change every ten minutes.
        long imgTimeStamp = (long)(currentTime - (currentTime % imgInterval));
        long startTimeInt = (long)startTime;
        RemoteTileInfo localPrecipInfo[] = new RemoteTileInfo[spotNumFrames];
        for (int ii=0;ii<spotNumFrames;ii++)
        {
            String baseURL = "http://radar-tiles.example/tiles/precip/local/" + startTimeInt + "/";
            String ext = (UseJPEG ? "jpg" : "png");
            String queryStr = "?" + imgTimeStamp;
            // The last two arguments give zoom levels 2 through 7.
            RemoteTileInfo localPrecip = new RemoteTileInfo(baseURL, ext + "?" + queryStr, 2, 7);
            localPrecip.setTimeKey("" + startTimeInt);
            localPrecipInfo[ii] = localPrecip;
            startTimeInt += imgInterval;
        }

        MultiplexTileSource localPrecipSource = new MultiplexTileSource(baseControl, localPrecipInfo, new SphericalMercatorCoordSystem());
        localPrecipSource.setCacheDir(getCacheDir());
        return localPrecipSource;
    }

    @Override
    public double getStartTime() {
        return startTime;
    }

    @Override
    public double getEndTime() {
        return startTime + spotNumFrames * imgInterval;
    }

    @Override
    public long getCacheLength() {
        // Covers 20 intervals, two more than the number of frames: 12,000 at the 600-second
        // spacing.
        return ((long)(spotNumFrames + 2)) * imgInterval;
    }

    @Override
    public double getFrameInterval() {
        return imgInterval;
    }

    @Override
    public File getCacheDir() {
        if (cacheDir != null) {
            return cacheDir;
        } else {
            cacheDir = new File(activity.getCacheDir(), "darksky_highres_radar");
            cacheDir.mkdir();
            return cacheDir;
        }
    }
}
