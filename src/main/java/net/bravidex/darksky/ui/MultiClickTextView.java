/*
 * A text view that calls its listener after eight touch-downs in one burst and otherwise takes no
 * part in touch handling. Only ACTION_DOWN is counted, and the burst is timed from its first tap.
 */
package net.bravidex.darksky.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MultiClickTextView extends DarkSkyTextView {

    /**
     * Number of taps in the current burst. lastClickTime holds when that burst began and is 0
     * before any tap.
     */
    public int clickCount;
    public long lastClickTime;

    public interface MultiClickListener {
        void onMultiClick();
    }

    // region Listeners
    public MultiClickListener multiClickListener;

    public final MultiClickListener getOnMultiClickListener() {
        return multiClickListener;
    }

    public final void setOnMultiClickListener(MultiClickListener onMultiClickListener) {
        this.multiClickListener = onMultiClickListener;
    }
    // endregion

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event == null) {
            return super.onTouchEvent(event);
        }

        int eventAction = event.getAction();
        if (eventAction == MotionEvent.ACTION_DOWN) {
            final long now = System.currentTimeMillis();
            // The window runs from the first tap, not the previous one. Taps at 0, 300 and so on
            // up to 1900 ms all count, but a tap at 2100 ms starts a new burst at 1. The count
            // keeps rising past 8, so the listener fires once per burst.
            if (lastClickTime != 0 && (now - lastClickTime) <= 2000) {
                clickCount += 1;
            } else {
                lastClickTime = now;
                clickCount = 1;
            }

            if (clickCount == 8) {
                if (multiClickListener != null) {
                    multiClickListener.onMultiClick();
                }
            }
        }

        // super is not called for non-null events, so this view's own click and press handling
        // never runs. Returning false for the down event also means the rest of that gesture is
        // not delivered here.
        return false;
    }

    // Default-argument bridge: bits of mask select the defaults for attrs and defStyle.
    public MultiClickTextView(Context context, AttributeSet attrs, int defStyle, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyle);
    }

    public MultiClickTextView(Context context) {
        // Mask 6 sets bits 2 and 4, so attrs becomes null and defStyle 0. The next constructor
        // passes 4, which keeps attrs and zeroes only defStyle.
        this(context, null, 0, 6, null);
    }

    public MultiClickTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, null);
    }

    public MultiClickTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
