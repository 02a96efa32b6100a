/*
 * Declares a frame-animated tile source: its multiplexed tiles, cache folder and length, and frame
 * start, end and interval.
 */
package net.bravidex.darksky.map.datasources;

import com.mousebird.maply.MultiplexTileSource;

import java.io.File;

public interface DataSource
{
	public MultiplexTileSource buildTileSource();
	public File getCacheDir();
	public long getCacheLength();
	public double getStartTime();
	public double getEndTime();
	public double getFrameInterval();
}
