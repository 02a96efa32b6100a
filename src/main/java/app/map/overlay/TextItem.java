/*
 * Builds a map label from copies of a shared TextStyle's paints, scaled up by the size step. The
 * text is measured once to store bounds centred on (x, y) and a baseline, and draw paints the halo
 * stroke and then the fill at that spot.
 */
package app.map.overlay;

import app.map.style.TextStyle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** A label centred on a point, drawn over a halo; size steps the text up by a quarter each. */
public class TextItem implements MapOverlay.OverlayItem {
    public final String text;
    public final Paint textPaint;
    public final Paint haloPaint;
    public final RectF bounds;
    public final float baseline;

    public TextItem(String text, long size, TextStyle style, float x, float y) {
        this.text = text;
        // A negative size is clamped to 0, so scale is never below 1. For example, size 2 gives 1
        // + 0.5 = 1.5 times the style's text size.
        float scale = 1 + 0.25f * Math.max(0, size);
        // The paints are copies, so resizing them leaves the shared style paints untouched.
        textPaint = new Paint(style.text);
        textPaint.setTextSize(style.text.getTextSize() * scale);
        haloPaint = new Paint(style.halo);
        haloPaint.setTextSize(textPaint.getTextSize());
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float width = textPaint.measureText(text);
        float height = metrics.descent - metrics.ascent;
        bounds = new RectF(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
        // ascent is negative, so the baseline lies that far below the top, which centres the full
        // ascent-to-descent height on y.
        baseline = bounds.top - metrics.ascent;
    }

    @Override
    public void draw(Canvas canvas) {
        // The halo goes first so that the filled text lands on top of its stroked outline.
        canvas.drawText(text, bounds.left, baseline, haloPaint);
        canvas.drawText(text, bounds.left, baseline, textPaint);
    }
}
