/*
 * Describes the global precipitation animation as 14 frames 18 hours apart, starting on an 18-hour
 * boundary about four days before the current time. buildTileSource creates one RemoteTileInfo per
 * frame at zoom levels 0 through 2, each keyed by the frame's start second. It joins them in a
 * MultiplexTileSource cached in a folder that getCacheDir makes on first use.
 */
package net.bravidex.darksky.map;

import android.app.Activity;

import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MultiplexTileSource;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import java.io.File;

public class PrecipLowResDataSource implements DataSource
{
	static boolean UseJPEG = false;
	
	static int daysPast = 4;
	static int imgsPerDay = 4;
	/**
	 * 24 / 4 gives 6, so channelInterval is 21,600 seconds and imgInterval is three times that:
	 * 64,800.
	 */
	static int channelInterval = 3600 * (24 / imgsPerDay);
	static int globalNumFrames = 14;
	static int imgInterval = channelInterval * 3;
	
	File cacheDir = null;
	double currentTime,startTime;
	Activity activity = null;
	MaplyBaseController baseControl = null;

	public PrecipLowResDataSource(Activity inActivity,MaplyBaseController inBaseControl,double inCurrentTime)
	{
		currentTime = inCurrentTime;
		startTime = currentTime - daysPast * 24 * 3600;
		// Example: a currentTime of 1,000,000 minus 345,600 is 654,400, which is floored to
		// 648,000. getEndTime then gives 648,000 plus 15 intervals: 1,620,000.
		startTime = startTime - (startTime % imgInterval);
		activity = inActivity;
		baseControl = inBaseControl;
	}

    @Override
    public MultiplexTileSource buildTileSource() {
        long imgTimeStamp = (long)(currentTime - (currentTime % imgInterval));
        long startTimeInt = (long)startTime;
        RemoteTileInfo globalPrecipInfo[] = new RemoteTileInfo[globalNumFrames];
        for (int ii=0;ii<globalNumFrames;ii++)
        {
            String baseURL = "http://radar-tiles.example/tiles/precip/world/" + startTimeInt + "/";
            String ext = (UseJPEG ? "jpg" : "png");
            // Only frames later than 24 hours before imgTimeStamp carry it as a query. With the
            // example imgTimeStamp of 972,000, that starts at the frame keyed 907,200.
            String queryStr = ((startTimeInt > imgTimeStamp - 24 * 3600) ? "?" + imgTimeStamp : "");
            RemoteTileInfo globalPrecip = new RemoteTileInfo(baseURL, ext + queryStr, 0, 2);
            globalPrecip.setTimeKey("" + startTimeInt);
            globalPrecipInfo[ii] = globalPrecip;
            startTimeInt += imgInterval;
        }

        MultiplexTileSource multiTileSource = new MultiplexTileSource(baseControl, globalPrecipInfo, new SphericalMercatorCoordSystem());
        multiTileSource.setCacheDir(getCacheDir());
        return multiTileSource;
    }

    @Override
    public double getStartTime() {
        return startTime;
    }

    @Override
    public double getEndTime() {
        return startTime + imgInterval * (globalNumFrames + 1);
    }

    @Override
    public long getCacheLength() {
        // Six days times 1,440 gives 8,640.
        return ((long)(daysPast + 2)) * 24 * 60;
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
            cacheDir = new File(activity.getCacheDir(), "darksky_lowres_precip");
            cacheDir.mkdir();
            return cacheDir;
        }
    }
}
