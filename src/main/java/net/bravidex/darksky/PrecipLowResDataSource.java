package net.bravidex.darksky;

import android.app.Activity;

import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MultiplexTileSource;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import java.io.File;

/**
 * Describes the time-sliced low-resolution precipitation tiles: globalNumFrames frames, each one
 * imgInterval apart.
 */
public class PrecipLowResDataSource implements DataSource
{
    // Fetch JPEG tiles instead of PNG.
    static boolean UseJPEG = false;

    static int daysPast = 4;
    static int imgsPerDay = 4;
    /**
     * The 24-hour day is split into imgsPerDay parts: 24/4 = 6 hours, giving 21600 s per channel.
     */
    static int channelInterval = (24/imgsPerDay)*3600;
    static int globalNumFrames = 14;
    /**
     * Each image packs three channels (the shader reads b, g and r), so frames are 64800 s (18 h)
     * apart.
     */
    static int imgInterval = channelInterval*3;

    double currentTime,startTime;
    Activity activity;
    MaplyBaseController baseControl;
    File cacheDir = null;

    PrecipLowResDataSource(Activity inActivity,MaplyBaseController inBaseControl,double curTime)
    {
        // Start daysPast days before the current time, aligned to the image interval
        currentTime = curTime;
        // Goes back 4 days (345600 s), then rounds down to a multiple of imgInterval so frame
        // times line up with tile names.
        startTime = currentTime - (daysPast * 24 * 60 * 60);
        startTime -= startTime % imgInterval;

        activity = inActivity;
        baseControl = inBaseControl;
    }

    public MultiplexTileSource buildTileSource()
    {
        // The tiles are time based as well
        // We have to construct all the layers with the appropriate URLs

        // Strip to the interval
        long now = (long) currentTime;
        // now is aligned the same way, so it matches a frame start time.
        now = now - (now % imgInterval);
        long time = (long)startTime;
        RemoteTileInfo[] tileInfo = new RemoteTileInfo[globalNumFrames];
        for (int ii=0;ii<globalNumFrames;ii++)
        {
            String imgURL = "http://tiles.example/tiles/precip/world/"+time+"/";
            String ext = "png";
            if (UseJPEG)
                ext = "jpg";
            // Frames within the last day get the aligned time added as a query string, so a new
            // interval produces a new URL.
            if (time > now - (24 * 60 * 60)) {
                ext = ext+"?"+now;
            }
            // The arguments 0 and 2 are passed as zoom levels 0 to 2.
            RemoteTileInfo info = new RemoteTileInfo(imgURL, ext, 0, 2);
            info.setTimeKey(""+time);

            tileInfo[ii] = info;
            time = time + imgInterval;
        }

        MultiplexTileSource tileSource = new MultiplexTileSource(baseControl, tileInfo, new SphericalMercatorCoordSystem());

        // Cache if we can
        File cacheDir = getCacheDir();
        tileSource.setCacheDir(cacheDir);

        return tileSource;
    }

    public File getCacheDir()
    {
        // The directory is created once and then reused; mkdir simply fails if it already exists.
        if (cacheDir != null)
            return cacheDir;

        String cacheName = "darksky_lowres_precip";
        cacheDir = new File(activity.getCacheDir(), cacheName);
        cacheDir.mkdir();

        return cacheDir;
    }

    // Cache for two days longer than the data covers
    public long getCacheLength()
    {
        return (daysPast + 2) *24*60;  // (daysPast + 2) days in minutes
    }

    public double getStartTime()
    {
        return startTime;
    }

    public double getEndTime()
    {
        // Ends one interval beyond the last frame: with 14 frames that is 15 intervals after the
        // start.
        return startTime+imgInterval*(globalNumFrames+1);
    }

    public double getFrameInterval()
    {
        return imgInterval;
    }
}
