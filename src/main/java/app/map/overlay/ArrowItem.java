/*
 * Turns a latitude and longitude into pixel coordinates on one drawn map tile, then paints a
 * filled triangular head centred there and turned to the bearing. Position and style are fixed at
 * construction, and draw only applies them to the canvas.
 */
package app.map.overlay;

import app.map.style.MarkerStyle;
import app.util.AppResources;

import android.graphics.Canvas;
import android.graphics.Path;

/** An arrow head at a point, turned to a bearing in degrees clockwise from north. */
public class ArrowItem implements MapOverlay.OverlayItem {
    public final float x, y;
    public final double bearing;
    public final MarkerStyle style;

    public ArrowItem(float top, float left, int tileWidth, int zoom, int offsetX, int offsetY,
                     double lat, double lon, double bearing, MarkerStyle style) {
        // Tile units times tileWidth give pixels; subtracting the offset makes the point relative
        // to the tile drawn with its corner at (left, top).
        x = (float) (tileWidth * (AppResources.lonToTileX(lon, zoom) - offsetX) + left);
        y = (float) (tileWidth * (AppResources.latToTileY(lat, zoom) - offsetY) + top);
        this.bearing = bearing;
        this.style = style;
    }

    @Override
    public void draw(Canvas canvas) {
        // s is half the marker size, so the head spans -s to s vertically and 1.6 s across, with
        // its tip at the top.
        float s = style.size / 2f;
        Path head = new Path();
        head.moveTo(0, -s);
        head.lineTo(s * 0.8f, s);
        head.lineTo(-s * 0.8f, s);
        head.close();
        canvas.save();
        canvas.translate(x, y);
        // The rotation follows the translate, so the head turns about the point itself; positive
        // degrees turn clockwise on screen.
        canvas.rotate((float) bearing);
        canvas.drawPath(head, style.paint);
        canvas.restore();
    }
}
