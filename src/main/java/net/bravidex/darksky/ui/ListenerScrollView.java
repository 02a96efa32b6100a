/*
 * A ScrollView that passes each scroll change to one optional listener after the framework's own
 * handling, so outside code can react to scroll position. Setting a new listener replaces the old
 * one, and null turns forwarding off.
 */
package net.bravidex.darksky.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ListenerScrollView extends ScrollView {

    public ScrollViewListener scrollListener;

    public ListenerScrollView(Context context) {
        super(context);
    }

    public ListenerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListenerScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged2(this, l, t, oldl, oldt);
        }
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }


    public interface ScrollViewListener {
        /**
         * Receives this view as scrollView plus the new and previous scroll offsets in pixels, in
         * the same order as onScrollChanged.
         */
        void onScrollChanged2(ScrollView scrollView,
                              int x, int y, int oldx, int oldy);
    }
}
