/*
 * ImageSpan that keeps its drawable through a weak reference between draws and places it at the
 * line bottom, raised by a fraction of the font descent.
 */
package app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess")
public class IconSpan extends ImageSpan {

    public WeakReference<Drawable> cachedDrawable;
    public int verticalDivisor = 3;

    public IconSpan(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                     int y, int bottom, Paint paint) {
        // getDrawable runs again only when nothing is cached or the cached drawable was collected.
        Drawable drawable = (cachedDrawable != null) ? cachedDrawable.get() : null;
        if(drawable == null) {
            drawable = getDrawable();
            cachedDrawable = new WeakReference<>(drawable);
        }
        canvas.save();
        // Integer division: bottom 40, drawable bottom 24, descent 7 and divisor 3 give y = 40 -
        // 24 - 2 = 14.
        canvas.translate(x, bottom - drawable.getBounds().bottom -
                paint.getFontMetricsInt().descent / verticalDivisor);
        drawable.draw(canvas);
        canvas.restore();
    }
}
