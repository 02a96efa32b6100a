/*
 * Shows a grid of map tiles centred on a coordinate inside a rounded clip. onSizeChanged sizes the
 * grid and clip path. loadRadar works out which map tiles cover the view, cancels earlier work and
 * starts one MapLoadTask per grid cell through the subclass's createLoadTask and executor.
 * onTileLoaded stores each finished overlay and triggers a redraw, and onDraw paints background,
 * tile images, overlay items and a star at the centre point. loadRadar does nothing until the view
 * has a size.
 */
package app.view;

import app.MapDrawables;
import app.R;
import app.map.overlay.BitmapItem;
import app.map.overlay.MapOverlay;
import app.map.style.LineStyle;
import app.map.style.MarkerStyle;
import app.map.style.TextStyle;
import app.tasks.MapLoadTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;


import app.util.AppResources;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;

public abstract class RadarMapView extends View implements MapLoadTask.TileCallback {

    /**
     * Tasks started by loadRadar that have not yet reported back; onTileLoaded removes each one
     * and cancelTasks empties the list.
     */
    public final ArrayList<MapLoadTask> pendingTasks = new ArrayList<>();
    public Bitmap starBitmap;
    /**
     * Indexed [column][row] by view cell, not by map tile number; a null cell is empty and counts
     * as ready.
     */
    public MapOverlay[][] tiles;
    public Path clipPath;
    public RectF starRect;
    public TextStyle labelStyle;
    public LineStyle lineStyle;
    public MarkerStyle markerStyle;

    public int backgroundColor;
    public int viewWidth;
    public int viewHeight;
    public int tilesAcross;
    public int tilesDown;
    public int cornerRadius;

    public int markerWidth;
    public int markerHeight;

    /**
     * lastRequestTime in seconds, lastKey and lastBaseMapStyle describe the previous load and let
     * loadRadar skip repeats.
     */
    public long lastRequestTime;
    public String lastKey;
    public String lastBaseMapStyle;
    public boolean allLoaded;

    public RadarMapView(Context context) {
        super(context);
        setup(context);
    }

    public RadarMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public RadarMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public RadarMapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context);
    }

    public abstract MapLoadTask createLoadTask(BitmapItem baseTile, int x, int y, int zoom,
                                                  int offsetX, int offsetY, String layerStyle,
                                                  String baseMapStyle, long timestamp,
                                                  long refreshSeconds, RectF bounds,
                                                  RectF clipBounds);
    public abstract boolean isMarkersOnTop();
    public abstract int getLocationLabelTextSizeDp();
    public abstract int getLocationMarkerWidthDp();
    public abstract Executor getTaskExecutor();

    public void loadRadar(String layerStyle, String baseMapStyle, double latitude,
                          double longitude, int zoom) {

        if(viewWidth == 0 || viewHeight == 0) {
            // Must wait until the view is laid out
            return;
        }
        // Location is rounded to three decimals, so smaller movements with the same zoom and layer
        // count as the same place.
        final String key = String.format(Locale.US, "%.3f,%.3f,%d,%s", latitude, longitude, zoom, layerStyle);
        final long refreshSeconds = Objects.equals("radar", layerStyle) ? 180 /* 3m */ : 3600 /* 1h */;
        final long timestamp = System.currentTimeMillis() / 1000;
        final boolean locationChanged = !key.equals(lastKey);
        // Skipped only when the refresh window has not passed, nothing about the request changed,
        // and tiles are either still loading or complete; a grid with incomplete tiles and nothing
        // pending is reloaded.
        if(((timestamp-lastRequestTime) < refreshSeconds) && !locationChanged &&
              Objects.equals(baseMapStyle, lastBaseMapStyle) &&
              (isLoading() || allTilesReady())) {
            return;
        }
        // Cancelling before new tasks start keeps late results of the old request from landing in
        // the grid.
        cancelTasks();
        allLoaded = false;
        lastKey = key;
        lastRequestTime = System.currentTimeMillis() / 1000;

        // Compared before lastBaseMapStyle is overwritten; when neither location nor base style
        // changed, existing base images are handed to the new tasks and only time-dependent parts
        // are fetched.
        boolean discardBaseTiles = locationChanged || !Objects.equals(baseMapStyle, lastBaseMapStyle);
        lastBaseMapStyle = baseMapStyle;

        // Half of the view size, measured in 256 px tiles
        final double width = viewWidth / 512.0;
        final double height = viewHeight / 512.0;
        final double centerX = AppResources.lonToTileX(longitude, zoom);
        final double centerY = AppResources.latToTileY(latitude, zoom);
        final int centerColumn = (int) Math.floor(centerX);
        final int centerRow = (int) Math.floor(centerY);
        // Example: viewWidth 600 and centerX 10.3 give width 1.171875, centerColumn 10 and
        // minColumn 10 - ceil(0.871875) = 9. pixelOffsetX is then (1 + 0.3) * 256 - 300 = 32.8, so
        // column 9 starts at x = -32.8 and the centre lands at 1.3 * 256 - 32.8 = 300.
        final int minColumn = centerColumn - (int) Math.ceil(width - (centerX - centerColumn));
        final int minRow = centerRow - (int) Math.ceil(height - (centerY - centerRow));
        final double pixelOffsetX = (centerColumn - minColumn + (centerX - centerColumn)) * 256 - (viewWidth / 2.0);
        final double pixelOffsetY = (centerRow - minRow + (centerY - centerRow)) * 256 - (viewHeight / 2.0);
        final int tilesMax = (int) Math.pow(2.0, zoom);

        boolean redraw = false;
        for(int y = 0; y < tilesDown; y++) {
            // Tile numbers wrap modulo 2^zoom; adding tilesMax before the second modulo keeps
            // negatives in range, e.g. -1 with tilesMax 4 becomes 3.
            int tileY = (((minRow + y) % tilesMax) + tilesMax) % tilesMax;
            double viewY = (y * 256) - pixelOffsetY;
            // A row starting at or below the bottom edge has no visible part, so its cells are
            // cleared and no further rows are loaded.
            if(viewY >= viewHeight) {
                for(int x = 0; x < tilesAcross; x++) {
                    tiles[x][y] = null;
                }
                redraw = true;
                break;
            }
            for(int x = 0; x < tilesAcross; x++) {
                int tileX = (((minColumn + x) % tilesMax) + tilesMax) % tilesMax;
                // Continuing the example with tilesAcross 4: cells start at -32.8, 223.2 and
                // 479.2, while the fourth, at 735.2, is past 600 and is cleared instead of loaded.
                double viewX = (x * 256) - pixelOffsetX;
                if(viewX >= viewWidth) {
                    tiles[x][y] = null;
                    redraw = true;
                    break;
                }
                RectF bounds = new RectF((float) viewX, (float) viewY,
                        (float) viewX + 256, (float) viewY + 256);
                // clipBounds is the tile rectangle cut to the view; the task uses it to drop
                // labels that would stick out.
                RectF clipBounds = new RectF((float) Math.max(0, viewX), (float) Math.max(0, viewY),
                        Math.min(viewWidth, bounds.right), Math.min(viewHeight, bounds.bottom));
                MapLoadTask task = createLoadTask(
                        (!discardBaseTiles && (tiles[x][y] != null)) ? tiles[x][y].baseTile : null,
                        x, y, zoom, tileX, tileY, layerStyle, baseMapStyle, lastRequestTime,
                        refreshSeconds, bounds, clipBounds
                );
                pendingTasks.add(task);
                task.executeOnExecutor(getTaskExecutor());

                // The star is centred on the exact fractional position of the coordinate within
                // the centre tile; its size is zero if the star image failed to decode.
                if(tileX == centerColumn && tileY == centerRow) {
                    starRect = new RectF(
                            (float) ((centerX - tileX) * 256 + viewX) - (markerWidth / 2.0f),
                            (float) ((centerY - tileY) * 256 + viewY) - (markerHeight / 2.0f),
                            (float) ((centerX - tileX) * 256 + viewX) + (markerWidth / 2.0f),
                            (float) ((centerY - tileY) * 256 + viewY) + (markerHeight / 2.0f)
                    );
                }
            }
        }
        // Only cleared cells need an immediate redraw; loaded cells invalidate when their task
        // reports.
        if(redraw) {
            invalidate();
        }
    }

    public boolean isLoading() {
        return !allLoaded;
    }

    /**
     * Any cell holding an overlay without both a base and a dynamic bitmap makes this false; a
     * null grid is treated as ready.
     */
    public boolean allTilesReady() {
        if(tiles != null) {
            for(MapOverlay[] tileColumn : tiles) {
                for(MapOverlay tile : tileColumn) {
                    if(tile != null && !(tile.baseTile != null &&
                                         tile.baseTile.hasBitmap() &&
                                         tile.dynamicTile != null &&
                                         tile.dynamicTile.hasBitmap())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void cancelTasks() {
        for(MapLoadTask task : pendingTasks) {
            // cancel(false) does not interrupt a running download; the task's isCancelled checks
            // end it early, and AsyncTask skips onPostExecute for cancelled tasks.
            task.cancel(false);
        }
        pendingTasks.clear();
    }

    @Override
    public void onTileLoaded(MapLoadTask task, int x, int y, MapOverlay tile) {
        pendingTasks.remove(task);
        // Guards against a grid that onSizeChanged replaced with fewer cells after the task
        // started.
        if(tiles.length > x && tiles[x].length > y) {
            tiles[x][y] = tile;
            invalidate();
            if(pendingTasks.size() == 0) {
                allLoaded = true;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Clipping first cuts background, tiles and star to the rounded corners.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        if(tiles != null) {
            for(MapOverlay[] column : tiles) {
                for(MapOverlay tile : column) {
                    if(tile != null) {
                        // When markers go on top, the time-dependent image is drawn over the
                        // base tile; otherwise the base tile is drawn last.
                        if(isMarkersOnTop()) {
                            if(tile.baseTile != null) {
                                tile.baseTile.draw(canvas);
                            }
                            if(tile.dynamicTile != null) {
                                tile.dynamicTile.draw(canvas);
                            }
                        } else {
                            if(tile.dynamicTile != null) {
                                tile.dynamicTile.draw(canvas);
                            }
                            if(tile.baseTile != null) {
                                tile.baseTile.draw(canvas);
                            }
                        }
                        // Items come after both images, so lines, arrows and labels stay above the
                        // map.
                        if(tile.items != null) {
                            for(MapOverlay.OverlayItem item : tile.items) {
                                item.draw(canvas);
                            }
                        }
                    }

                }
            }
        }
        // The star is drawn last, scaled into starRect, above every tile.
        if(starBitmap != null && starRect != null) {
            canvas.drawBitmap(starBitmap, null, starRect, null);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(viewWidth != w || viewHeight != h) {
            viewWidth = w;
            viewHeight = h;
            RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
            clipPath = new Path();
            clipPath.addRoundRect(viewRect, cornerRadius, cornerRadius, Path.Direction.CW);
            // One extra column and row are needed because the grid starts part of a tile before
            // the view edge; a 600 px width gives ceil(2.34) + 1 = 4 columns.
            tilesAcross = (int) (Math.ceil(viewWidth / 256.0f) + 1);
            tilesDown = (int) (Math.ceil(viewHeight / 256.0f) + 1);
            tiles = new MapOverlay[tilesAcross][tilesDown];
            // Resets the time window so the next loadRadar fetches again even if key and style are
            // unchanged, filling the new, empty grid.
            lastRequestTime = 0;
        }
    }

    public final void setup(Context context) {
        clipPath = new Path();

        this.cornerRadius = AppResources.dpToPx(context, 6);

        // Stroke width is capped at 2 px however dense the screen; markers use four times it.
        final int strokeWidth = Math.min(AppResources.dpToPx(context, 1), 2);
        this.backgroundColor = AppResources.getThemedColor(context,
                R.attr.background_map_view);
        this.labelStyle = new TextStyle(context, true, AppResources.dpToPx(context, 3),
                AppResources.dpToPx(context, getLocationLabelTextSizeDp()));
        this.lineStyle = new LineStyle(strokeWidth);
        this.markerStyle = new MarkerStyle(strokeWidth * 4);

        starBitmap = BitmapFactory.decodeResource(getResources(),
                MapDrawables.star);
        if(starBitmap != null) {
            markerWidth = AppResources.dpToPx(context, getLocationMarkerWidthDp());
            // The star keeps a 1.4 height-to-width ratio, so 20 px wide gives 28 px high; both
            // stay 0 when decoding failed.
            markerHeight = (int) Math.round(markerWidth * 1.4);
        }
    }
}
