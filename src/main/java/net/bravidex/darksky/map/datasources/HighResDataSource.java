/*
 * Describes the three-hour high-resolution precipitation animation: eighteen frames ten minutes
 * apart, fetched at zoom levels 2 to 7 and cached in their own folder. The constructor fixes the
 * time window from the given time, and buildTileSource turns each frame time into a remote tile
 * spec keyed by that time.
 */
package net.bravidex.darksky.map.datasources;

import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MultiplexTileSource;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import java.io.File;

public class HighResDataSource implements DataSource
{
	private static final int	IMAGE_INTERVAL = 600;
	private	static final int	SPOT_NUM_FRAMES = 18;

	private static boolean		useJPEG = false;

	private double				currentTime, startTime;

	private	File				dataSourceCacheDir = null;
	private	File				appCacheDir = null;

	private MaplyBaseController	baseControl;
	
	public HighResDataSource(File cacheDir, MaplyBaseController inBaseControl, double curTime) {
		currentTime = curTime;
		startTime = currentTime - 3 * 60 * 60;
		// Rounds down to a 600-second boundary so that frame times line up. For a curTime of
		// 1,000,250, the start is 989,450, which rounds down to 989,400.
		startTime -= (startTime % IMAGE_INTERVAL);

		baseControl = inBaseControl;

		appCacheDir = cacheDir;
	}

	@Override
	public MultiplexTileSource buildTileSource() {
		// now is the current time on the same 600-second grid. It is appended to every frame's
		// extension, so that text changes every ten minutes.
		long		now = (long) (currentTime - (currentTime % (IMAGE_INTERVAL)));
		long		time = (long) startTime;
		RemoteTileInfo[] tileInfos = new RemoteTileInfo[SPOT_NUM_FRAMES];

		for (int i=0;i<SPOT_NUM_FRAMES;i++) {
			String 	imgURL = "http://cdn.weathermaps.example/tiles/precip/local/"+time+"/";
			String	ext = useJPEG?"jpg?":"png?";
			ext += "?" + now;

			RemoteTileInfo tileInfo = new RemoteTileInfo(imgURL,ext,2,7);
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
			String cacheDirName = "darksky_highres_radar";
			dataSourceCacheDir = new File(appCacheDir, cacheDirName);
			dataSourceCacheDir.mkdir();
		}
		return dataSourceCacheDir;
	}

	@Override
	public long getCacheLength() { return 200; }

	@Override
	public double getStartTime() { return startTime; }

	/**
	 * Equals one interval past the last frame: 18 frames of 600 seconds span exactly 10,800
	 * seconds.
	 */
	@Override
	public double getEndTime() { return startTime + 3 * 60 * 60; }

	@Override
	public double getFrameInterval() { return IMAGE_INTERVAL; }
}
