/*
 * Converts two (latitude, longitude) points to pixel positions on one drawn tile with the tile
 * projection, and strokes a straight line between them with the style's paint.
 */
package app.map.overlay;

import app.map.style.LineStyle;
import app.util.AppResources;

import android.graphics.Canvas;

import kotlin.Pair;

/** A line between two (latitude, longitude) points, placed on a tile of the given zoom and offset. */
public class LineItem implements MapOverlay.OverlayItem {
    public final float startX, startY, endX, endY;
    public final LineStyle style;

    public LineItem(float top, float left, int tileWidth, int zoom, int offsetX, int offsetY,
                    Pair<Double, Double> start, Pair<Double, Double> end, LineStyle style) {
        // The pair holds latitude first, so getSecond feeds the x conversion and getFirst the y.
        // Each coordinate is shifted by the tile offset and placed at (left, top), as ArrowItem
        // does.
        startX = (float) (tileWidth * (AppResources.lonToTileX(start.getSecond(), zoom) - offsetX) + left);
        startY = (float) (tileWidth * (AppResources.latToTileY(start.getFirst(), zoom) - offsetY) + top);
        endX = (float) (tileWidth * (AppResources.lonToTileX(end.getSecond(), zoom) - offsetX) + left);
        endY = (float) (tileWidth * (AppResources.latToTileY(end.getFirst(), zoom) - offsetY) + top);
        this.style = style;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawLine(startX, startY, endX, endY, style.paint);
    }
}
