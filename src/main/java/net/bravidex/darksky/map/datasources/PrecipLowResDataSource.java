/*
 * Describes the low-resolution global precipitation animation: fourteen frames 18 hours apart,
 * starting about four days before the given time. The frames are fetched at zoom levels 0 to 2 and
 * cached in their own folder. buildTileSource turns each frame time into a remote tile spec keyed
 * by that time.
 */
package net.bravidex.darksky.map.datasources;

import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MultiplexTileSource;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import java.io.File;

public class PrecipLowResDataSource implements DataSource
{
	private static final int	DAYS_PAST = 4;
	private static final int	IMAGES_PER_DAY = 4;
	private static final int	IMAGE_INTERVAL = 64800;
	private static final int	CHANNEL_INTERVAL = 21600;
	private static final int	GLOBAL_NUM_FRAMES = 14;

	private static boolean		UseJPEG = false;

	private double				currentTime, startTime;

	private	File				dataSourceCacheDir = null;
	private	File				appCacheDir = null;

	private MaplyBaseController	baseControl;

	public PrecipLowResDataSource(File cacheDir, MaplyBaseController inBaseControl, double curTime) {
		currentTime = curTime;
		startTime = currentTime - DAYS_PAST * 24 * 60 * 60;
		// Rounds down to a 64,800-second grid. For a curTime of 1,000,000, the start is 654,400,
		// which rounds down to 648,000.
		startTime -= (startTime % IMAGE_INTERVAL);

		appCacheDir = cacheDir;

		baseControl = inBaseControl;
	}

	@Override
	public MultiplexTileSource buildTileSource()
	{
		long		now = (long) (currentTime - (currentTime % IMAGE_INTERVAL));
		long		time = (long) startTime;
		RemoteTileInfo[] tileInfos = new RemoteTileInfo[GLOBAL_NUM_FRAMES];

		for (int i=0;i<GLOBAL_NUM_FRAMES;i++)
		{
			String 	imgURL = "http://cdn.weathermaps.example/tiles/precip/world/"+time+"/";
			// With a curTime of 1,000,000, now is 972,000 and the cutoff is 885,600. Frames from
			// 907,200 (the fifth) onward get the now suffix, while older frame extensions stay
			// fixed.
			String 	ext = (UseJPEG)?"jpg":"png";
			// Frames from the last day get a cache-busting suffix
			if (time > now - 24 * 60 * 60)
				ext += "?" + now;
			RemoteTileInfo tileInfo = new RemoteTileInfo(imgURL,ext,0, 2);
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
			String cacheDirName = "darksky_lowres_precip";
			dataSourceCacheDir = new File(appCacheDir, cacheDirName);
			dataSourceCacheDir.mkdir();
		}
		return dataSourceCacheDir;
	}

	@Override
	public long getCacheLength() { return 8640; }

	@Override
	public double getStartTime() { return startTime; }

	/**
	 * One interval past the last frame, which starts at startTime plus 13 intervals.
	 */
	@Override
	public double getEndTime() { return startTime + (GLOBAL_NUM_FRAMES + 1) * IMAGE_INTERVAL; }

	@Override
	public double getFrameInterval() { return IMAGE_INTERVAL; }
	
}
