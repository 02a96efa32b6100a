package net.bravidex.darksky.map;

import com.mousebird.maply.MultiplexTileSource;

import java.io.File;

/**
 * Handles creating the tile source for the animated overlays.
 */
public interface DataSource
{
	/**
	 * Builds one multiplexed source with one tile info per animation frame.
	 */
	public MultiplexTileSource buildTileSource();
	
	public double getStartTime();
	public double getEndTime();
	/**
	 * Span of time, in seconds, that cached frames cover.
	 */
	public long getCacheLength();
	public double getFrameInterval();
	public File getCacheDir();
}
