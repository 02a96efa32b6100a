/*
 * Builds the anti-aliased paint for track lines. It strokes only, at the given width, in a
 * translucent dark grey.
 */
package app.map.style;

import android.graphics.Color;
import android.graphics.Paint;

/** Paint of storm track lines. */
public class LineStyle {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineStyle(int strokeWidth) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.argb(200, 40, 40, 40));
    }
}
