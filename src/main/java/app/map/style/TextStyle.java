/*
 * Sets up paired label paints: white anti-aliased text in the chosen face and size, and a halo
 * paint that strokes the same glyphs in translucent black.
 */
package app.map.style;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/** Paints of map labels (white text on a dark halo); offset is the space kept free around each label. */
public class TextStyle {
    public final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int offset;

    public TextStyle(Context context, boolean bold, int offset, int textSize) {
        this.offset = offset;
        text.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        text.setTextSize(textSize);
        text.setColor(Color.WHITE);
        // The halo copies the text paint's face and size first, then gets its own colour, stroke
        // style and width, so both paints trace the same glyph shapes.
        halo.set(text);
        halo.setColor(Color.argb(160, 0, 0, 0));
        halo.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp, converted to pixels with the display density.
        halo.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }
}
