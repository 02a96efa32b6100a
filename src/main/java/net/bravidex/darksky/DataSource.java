/*
 * Supplies a cache location and size, a multiplexed tile source, and a time span with frame
 * interval.
 */
package net.bravidex.darksky;

import com.mousebird.maply.MultiplexTileSource;

import java.io.File;

public interface DataSource {
    File getCacheDir();
    long getCacheLength();
    MultiplexTileSource buildTileSource();

    public double getStartTime();

    public double getEndTime();
    public double getFrameInterval();
}
