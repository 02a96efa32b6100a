/*
 * Tile loader that keeps downloaded images on disk. Base tiles are filed under baseCacheDir by
 * zoom and offsets only, so each is fetched once. Weather tiles go under weatherCacheDir with the
 * refresh period appended, so each new period brings one fetch per tile. Both paths use
 * loadCached, which reads the file or else downloads the bytes with fetchBytes and writes them.
 */
package app.forecast;

import app.map.overlay.BitmapItem;
import app.map.style.LineStyle;
import app.map.style.MarkerStyle;
import app.map.style.TextStyle;
import app.tasks.MapLoadTask;

import android.graphics.RectF;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A MapLoadTask whose tile images are kept as files: base images for good, time-dependent images
 * for the refresh period they were fetched in.
 */
public class MapTileLoadTask extends MapLoadTask {
    /**
     * Shared by all instances, so at most four jobs on it run at once.
     */
    public static final Executor executor = Executors.newFixedThreadPool(4);

    public final long refreshSeconds;
    public final File weatherCacheDir;
    public final File baseCacheDir;

    public MapTileLoadTask(TileCallback callback, BitmapItem baseTile, int tileX, int tileY, int zoom,
                           int offsetX, int offsetY, String styleId, String staticStyle, long timestamp,
                           long refreshSeconds, File weatherCacheDir, File baseCacheDir, RectF bounds,
                           RectF clipBounds, TextStyle labelStyle, LineStyle lineStyle,
                           MarkerStyle markerStyle, String key) {
        // key moves to after tileY for the superclass, and the device locale's language tag is
        // passed last.
        super(callback, baseTile, tileX, tileY, key, zoom, offsetX, offsetY, styleId, staticStyle, timestamp,
                bounds, clipBounds, labelStyle, lineStyle, markerStyle, "", Locale.getDefault().toLanguageTag());
        this.refreshSeconds = refreshSeconds;
        this.weatherCacheDir = weatherCacheDir;
        this.baseCacheDir = baseCacheDir;
    }

    @Override
    public BitmapItem loadStaticTile(String urlString) {
        return loadCached(new File(baseCacheDir, zoom + "_" + offsetX + "_" + offsetY + ".png"), urlString);
    }

    @Override
    public BitmapItem loadDynamicTile(String urlString) {
        // Rounds the timestamp down to the start of its refresh period. For example, 1000 with
        // refreshSeconds 300 gives 900, so all times from 900 to 1199 share one file. A
        // refreshSeconds of 0 throws ArithmeticException.
        long period = timestamp - timestamp % refreshSeconds;
        return loadCached(new File(weatherCacheDir, zoom + "_" + offsetX + "_" + offsetY + "?" + period), urlString);
    }

    public final BitmapItem loadCached(File file, String urlString) {
        byte[] raw;
        try {
            // Any read failure, including a missing file, falls through to the download.
            raw = Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            raw = fetchBytes(urlString);
            try {
                // A failed write is ignored. The downloaded bytes are still used, and the tile is
                // fetched again next time.
                if (raw != null) Files.write(file.toPath(), raw);
            } catch (Exception ignored) {
            }
        }
        // A failed download gives an item with a null bitmap but the task's bounds.
        return new BitmapItem(raw != null ? decodeBitmap(raw) : null, bounds);
    }
}
