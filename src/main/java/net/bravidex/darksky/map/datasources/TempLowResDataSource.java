/*
 * Produces a multiplexed tile source of 14 world temperature frames spaced 18 hours apart. The
 * constructor fixes the first frame on an interval boundary four days before the given time;
 * buildTileSource then creates one remote tile info per frame, keyed by its time in seconds, and
 * attaches the cache directory, which getCacheDir creates on first use.
 */
package net.bravidex.darksky.map.datasources;

import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MultiplexTileSource;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import java.io.File;

/** World temperature frames, timed like PrecipLowResDataSource: from four days back, one every 18 hours. */
public class TempLowResDataSource implements DataSource
{
	/**
	 * Frame spacing in seconds: 64800 s is 18 hours; every time in this class is in seconds.
	 */
	private static final int	IMAGE_INTERVAL = 64800;
	private static final int	GLOBAL_NUM_FRAMES = 14;

	private double				currentTime, startTime;
	private	File				dataSourceCacheDir = null;
	private	File				appCacheDir;
	private MaplyBaseController	baseControl;

	public TempLowResDataSource(File cacheDir, MaplyBaseController inBaseControl, double curTime) {
		currentTime = curTime;
		startTime = currentTime - 4 * 24 * 60 * 60;
		// Rounds down to a multiple of the interval; if the time four days back is 130000, the
		// remainder 400 is dropped, giving 129600.
		startTime -= (startTime % IMAGE_INTERVAL);
		appCacheDir = cacheDir;
		baseControl = inBaseControl;
	}

	@Override
	public MultiplexTileSource buildTileSource()
	{
		// The latest frame boundary at or before the current time, used both as the cutoff for
		// recent frames and as a query value.
		long		now = (long) (currentTime - (currentTime % IMAGE_INTERVAL));
		long		time = (long) startTime;
		RemoteTileInfo[] tileInfos = new RemoteTileInfo[GLOBAL_NUM_FRAMES];
		for (int i=0;i<GLOBAL_NUM_FRAMES;i++)
		{
			// Frames newer than one day before now get "png?" plus now as their extension, so
			// their URLs change whenever now reaches a new boundary; older frames use plain png.
			String	ext = time > now - 24 * 60 * 60 ? "png?" + now : "png";
			// Remote tiles from zoom level 0 to 2.
			RemoteTileInfo tileInfo = new RemoteTileInfo("http://cdn.weathermaps.example/tiles/temperature/"+time+"/",ext,0, 2);
			tileInfo.setTimeKey(""+time);
			tileInfos[i] = tileInfo;
			time += IMAGE_INTERVAL;
		}
		MultiplexTileSource tileSource = new MultiplexTileSource(baseControl,tileInfos,new SphericalMercatorCoordSystem());
		tileSource.setCacheDir(getCacheDir());
		return tileSource;
	}

	@Override
	public File getCacheDir() {
		if (dataSourceCacheDir == null) {
			dataSourceCacheDir = new File(appCacheDir, "darksky_lowres_temp");
			// The result of mkdir is not checked; an existing directory is reused as it is.
			dataSourceCacheDir.mkdir();
		}
		return dataSourceCacheDir;
	}

	@Override
	public long getCacheLength() { return 8640; }

	@Override
	public double getStartTime() { return startTime; }

	/**
	 * One interval past the last frame's start: start plus 15 intervals.
	 */
	@Override
	public double getEndTime() { return startTime + (GLOBAL_NUM_FRAMES + 1) * IMAGE_INTERVAL; }

	@Override
	public double getFrameInterval() { return IMAGE_INTERVAL; }
}
