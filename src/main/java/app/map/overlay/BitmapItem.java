/*
 * Pairs a tile bitmap with its destination rectangle. Drawing scales the whole image into that
 * rectangle with bitmap filtering, and does nothing when the image is null.
 */
package app.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** A tile image drawn scaled into its bounds; the image is null when it could not be loaded. */
public class BitmapItem implements MapOverlay.OverlayItem {
    /**
     * One paint is shared by every item, and its filtering flag smooths the image when it is
     * scaled.
     */
    static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Bitmap image;
    public final RectF bounds;

    public BitmapItem(Bitmap image, RectF bounds) {
        this.image = image;
        this.bounds = bounds;
    }

    public boolean hasBitmap() {
        return image != null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (image != null) canvas.drawBitmap(image, null, bounds, paint);
    }
}
