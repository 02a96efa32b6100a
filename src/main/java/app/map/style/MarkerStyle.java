/*
 * Holds the arrow head size and an anti-aliased fill paint in the same translucent dark grey that
 * the track lines use.
 */
package app.map.style;

import android.graphics.Color;
import android.graphics.Paint;

/** Size in pixels and paint of storm track arrow heads. */
public class MarkerStyle {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int size;

    public MarkerStyle(int size) {
        this.size = size;
        paint.setColor(Color.argb(200, 40, 40, 40));
    }
}
