/*
 * Shows a grid of map tiles centred on a latitude/longitude at a given zoom, with a star bitmap
 * over that point, clipped to a rounded rectangle. onSizeChanged must run first: it sets the view
 * size, the clip path and the tile grid, and updateTiles does nothing while the size is zero.
 * updateTiles works out each tile's screen rectangle and starts one TileLoadTask per cell.
 * onTileLoaded puts each result into the shared tiles array, and onDraw paints the background, the
 * tile layers, the overlays and the star from it.
 */
package net.bravidex.darksky.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.util.AppResources;

import weather.core.base.util.RequestIds;
import weather.core.client.geo.MercatorProjection;
import weather.core.client.layers.MapLayer;
import weather.core.client.layers.source.model.MapSource;
import weather.core.client.map.tiles.MapTile;
import weather.core.client.map.tiles.TileLayer;
import weather.core.client.map.tiles.cache.TileDrawable;
import weather.core.client.map.tiles.cache.TileFetchQueue;
import weather.core.client.map.tiles.cache.TileMemoryCache;
import weather.core.client.tasks.TileLoadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import net.bravidex.darksky.R;

public class MapImageView extends View implements TileLoadTask.TileLoadListener {

    /**
     * Edge length in pixels of one tile, used both for grid sizing and for screen placement.
     */
    private static final int TILE_DIMEN = 256;
    private static final String BASEMAP_PRECIP_DIR = "darksky_precip_basemap";
    private static final String BASEMAP_DARK_DIR = "darksky_precip_basemap_dark";
    private static final String BASEMAP_TEMP_DIR = "darksky_temp_basemap";

    /**
     * Grid dimensions, set in onSizeChanged to one more than the number of tiles the view spans.
     */
    public int tilesX, tilesY;

    public TileFetchQueue fetchQueue;
    public TileMemoryCache tileCache;
    public TileDrawable bitmapCache;
    public final ArrayList<TileLoadTask> runningTasks = new ArrayList<>();

    public File cacheDir, radarDir, basemapDir, darkBasemapDir, tempBasemapDir;
    public Bitmap starBitmap;
    public int starWidth, starHeight;
    public RectF starRect;

    public MapTile[][] tiles;

    /**
     * Time of the last accepted request in epoch seconds, compared with cacheTime in updateTiles.
     */
    public long lastUpdateTime;
    public String lastRequestKey;

    public int viewWidth, viewHeight, cornerRadius, backgroundColor;
    public Path clipPath;

    public MapSource.LayerType layerType;

    public MapImageView(Context context) {
        super(context);
        init(context);
    }

    public MapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MapImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * cancel(false) lets a task that has already started run to completion; entries leave
     * runningTasks only in onTileLoaded.
     */
    public void cancelTasks() {
        for (TileLoadTask task : runningTasks) {
            task.cancel(false);
        }
    }

    public final void init(Context context) {
        cacheDir = context.getCacheDir();
        clipPath = new Path();
        cornerRadius = AppResources.dpToPx(context, 6);

        // The fetch queue gets at most 2 threads, and the tile memory cache is sized at four times
        // that count.
        int maxThreads = Math.min(AppResources.dpToPx(context, 1), 2);
        backgroundColor = ContextCompat.getColor(context, R.color.background_map_view);
        this.bitmapCache = new TileDrawable(context, true, AppResources.dpToPx(context, 3));
        fetchQueue = new TileFetchQueue(maxThreads);
        tileCache = new TileMemoryCache(4 * maxThreads);

        // Star dimensions are only set when the resource decodes; onDraw skips the star when
        // starBitmap is null.
        starBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star);
        if (starBitmap != null) {
            starWidth = AppResources.dpToPx(context, 30);
            starHeight = AppResources.dpToPx(context, 42);
        }
    }

    public void updateTiles(MapLayer sample, double lat, double lon, int zoom) {
        if (viewWidth == 0 || viewHeight == 0) return;

        String sourceKey = sample.getSourceKey();
        // Latitude and longitude are rounded to three decimals, so 40.12349 and 40.12351 both give
        // "40.123" and count as the same request.
        String key = String.format(Locale.US, "%.3f,%.3f,%d,%s", lat, lon, zoom, sourceKey);

        // Values are seconds: radar requests expire after 180 s, others after 3600 s.
        long cacheTime = "radar".equals(sourceKey) ? 60L * 3L : 60L * 60L;
        long now = System.currentTimeMillis() / 1000;
        boolean keyDiff = !key.equals(lastRequestKey);
        // Skip reloading when the same request was made recently
        if ((now - lastUpdateTime < cacheTime) && !keyDiff) return;

        cancelTasks();
        lastRequestKey = key;
        // The request is recorded before any tile loads, so a repeat call inside cacheTime returns
        // early even if loads are still running.
        lastUpdateTime = System.currentTimeMillis() / 1000;

        MapSource.LayerType newType = sample.getLayerType(getContext());
        // A changed key or layer type means the previous base layers must not be handed to the new
        // tasks.
        final boolean typeIsDiff = keyDiff || (newType != layerType);
        layerType = newType;

        // worldLat holds the fractional tile X from longitude and worldLon the fractional tile Y
        // from latitude.
        double worldLat = MercatorProjection.lonToTileX(lon, zoom);
        double worldLon = MercatorProjection.latToTileY(lat, zoom);

        // Integer floor is required; don't use (int) cast
        int centerTileLat = (int) Math.floor(worldLat);
        int centerTileLon = (int) Math.floor(worldLon);

        // Half the view measured in tiles; for a 600 px wide view that is 600 / 512 = 1.171875.
        double paddedTilesX = viewWidth / (2.0 * TILE_DIMEN);
        double paddedTilesY = viewHeight / (2.0 * TILE_DIMEN);

        // With worldLat 10.25 the centre tile is 10 with fraction 0.25, ceil(1.171875 - 0.25) = 1,
        // so the grid starts at tile 9.
        int tileLatStart = centerTileLat - (int) Math.ceil(paddedTilesX - (worldLat - centerTileLat));
        int tileLonStart = centerTileLon - (int) Math.ceil(paddedTilesY - (worldLon - centerTileLon));

        // Pixel offset of the requested point from the grid's first tile: 256 * (0.25 + 1) = 320
        // in the example.
        double centerPixelX = ((double)TILE_DIMEN) * (worldLat - centerTileLat + (centerTileLat - tileLatStart));
        double centerPixelY = ((double)TILE_DIMEN) * (worldLon - centerTileLon + (centerTileLon - tileLonStart));

        // Shifts the grid so the point lands at the view centre: 320 - 300 = 20, so column 0
        // starts at x = -20.
        double scaledViewWidth = centerPixelX - (viewWidth / 2.0);
        double scaledViewHeight = centerPixelY - (viewHeight / 2.0);

        // Tiles per axis at this zoom; tile indices wrap modulo this so the grid can cross the
        // world edge.
        int tileDimen = (int) Math.pow(2, zoom);
        boolean clearedTiles = false;
        for (int y = 0; y < tilesY; y++) {
            // With zoom 2 and a raw index of -1, -1 % 4 is -1, and the next line turns it into 3.
            int tileY = (y + tileLonStart) % tileDimen;
            // (-1 % n => -1, so add n and mod again)
            tileY = ((tileY % tileDimen) + tileDimen) % tileDimen;

            // Continuing the example, columns start at -20, 236, 492 and 748; the last is at or
            // past 600 and gets cleared.
            double pixelY = y * TILE_DIMEN - scaledViewHeight;
            if (pixelY >= viewHeight) {
                // Rows below the view are not needed; clear this one and stop
                for (int x = 0; x < tilesX; x++) {
                    tiles[x][y] = null;
                }
                clearedTiles = true;
                break;
            }

            for (int x = 0; x < tilesX; x++) {
                int tileX = (x + tileLatStart) % tileDimen;
                tileX = ((tileX % tileDimen) + tileDimen) % tileDimen;

                double pixelX = x * TILE_DIMEN - scaledViewWidth;
                if (pixelX >= viewWidth) {
                    tiles[x][y] = null;
                    clearedTiles = true;
                    // This row has been handled; break to the outer loop
                    break;
                }
                // actualRect is the whole tile in view coordinates and may hang off the edges;
                // tileRect is the same tile clipped to the view, so column 0 gives -20..236 and
                // 0..236.
                final RectF actualRect = new RectF(
                        (float)pixelX,
                        (float)pixelY,
                        (float)pixelX + TILE_DIMEN,
                        (float)pixelY + TILE_DIMEN
                );
                final RectF tileRect = new RectF(
                        (float)Math.max(0.0, pixelX),
                        (float)Math.max(0.0, pixelY),
                        Math.min(viewWidth, (float)pixelX + TILE_DIMEN),
                        Math.min(viewHeight, (float)pixelY + TILE_DIMEN)
                );

                MapTile newTile = tiles[x][y];
                // The existing base layer goes to the task only when the cell holds a tile and
                // neither the key nor the layer type changed.
                TileLayer oldT1 = (typeIsDiff || newTile == null) ? null : newTile.baseLayer;

                String directory = sample.getCacheKey(true);
                // The data directory is swapped and created only when the source's cache key
                // changes.
                if (radarDir == null || !directory.equals(radarDir.toString())) {
                    radarDir = new File(cacheDir, directory);
                    radarDir.mkdir();
                }

                File layerDir;
                // Ordinals 1 and 2 select the dark and temperature basemap folders and any other
                // value the precipitation folder; each folder is created on first use and then
                // reused.
                switch (layerType.ordinal()) {
                    case 1:
                        if (darkBasemapDir == null) {
                            darkBasemapDir = new File(cacheDir, BASEMAP_DARK_DIR);
                            darkBasemapDir.mkdir();
                        }
                        layerDir = darkBasemapDir;
                        break;

                    case 2:
                        if (tempBasemapDir == null) {
                            tempBasemapDir = new File(cacheDir, BASEMAP_TEMP_DIR);
                            tempBasemapDir.mkdir();
                        }
                        layerDir = tempBasemapDir;
                        break;

                    default:
                        if (basemapDir == null) {
                            basemapDir = new File(cacheDir, BASEMAP_PRECIP_DIR);
                            basemapDir.mkdir();
                        }
                        layerDir = basemapDir;
                }

                // The task carries its grid cell (x, y), which onTileLoaded uses to store the
                // result in that same cell.
                TileLoadTask task = new TileLoadTask(this, oldT1, x, y,
                                            zoom, tileX, tileY, sourceKey,
                                            layerType, lastUpdateTime,
                                            cacheTime, radarDir, layerDir,
                                            actualRect, tileRect,
                                            this.bitmapCache, this.fetchQueue,
                                            this.tileCache, RequestIds.get());
                runningTasks.add(task);
                task.executeOnExecutor(TileLoadTask.executor);

                // Place the star marker over the requested location
                if (tileX == centerTileLat && tileY == centerTileLon) {
                    float left = (float) ((worldLat - tileX) * TILE_DIMEN + pixelX) - starWidth / 2.0F;
                    float top = (float) ((worldLon - tileY) * TILE_DIMEN + pixelY) - starHeight / 2.0F;
                    starRect = new RectF(left, top, starWidth + left, starHeight + top);
                }
            }
        }

        // Redraw here only for cleared cells; loaded tiles trigger their own redraw in
        // onTileLoaded.
        if (clearedTiles) {
            invalidate();
        }
    }

    @Override
    public void onTileLoaded(TileLoadTask task, int x, int y, MapTile rawTile) {
        runningTasks.remove(task);
        // The grid may have been replaced by a smaller one in onSizeChanged while the task ran, so
        // results outside it are dropped.
        if (tiles.length <= x) return;
        if (tiles[x].length <= y) return;

        tiles[x][y] = rawTile;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Clipping before the background fill keeps the corners outside the rounded rectangle
        // unpainted.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);

        if (tiles != null) {
            for (MapTile[] tiles2 : tiles) {
                for (MapTile tile : tiles2) {
                    if (tile == null) continue;

                    // Overlay-type layers draw data under the base layer; every other type draws
                    // the base first. Tile overlays and then the star always go on top.
                    boolean baseFirst = layerType != MapSource.LayerType.OVERLAY;
                    if (baseFirst) {
                        if (tile.baseLayer != null) tile.baseLayer.draw(canvas);
                        if (tile.dataLayer != null) tile.dataLayer.draw(canvas);
                    } else {
                        if (tile.dataLayer != null) tile.dataLayer.draw(canvas);
                        if (tile.baseLayer != null) tile.baseLayer.draw(canvas);
                    }

                    if (tile.overlays != null) {
                        for (MapTile.TileOverlay tileOverlay : tile.overlays) {
                            tileOverlay.draw(canvas);
                        }
                    }
                }
            }
        }

        if (starBitmap != null && starRect != null) {
            canvas.drawBitmap(starBitmap, null, starRect, null);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The grid is rebuilt only on a real size change, and the new array drops every tile
        // loaded so far.
        boolean wDiff = viewWidth != w;
        boolean hDiff = viewHeight != h;
        if (wDiff || hDiff) {
            viewWidth = w;
            viewHeight = h;

            RectF rect = new RectF(0f, 0f, viewWidth, viewHeight);
            clipPath.reset();
            clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

            // One extra tile so partially visible tiles are always covered
            tilesX = (int) (1 + Math.ceil(viewWidth / (float) TILE_DIMEN));
            tilesY = (int) (1 + Math.ceil(viewHeight / (float) TILE_DIMEN));
            tiles = new MapTile[tilesX][tilesY];
        }
    }
}
