/*
 * Wraps ViewPager so swipe paging can be switched off at runtime; while the flag is false, both
 * touch handlers skip ViewPager's logic and return false.
 */
package net.bravidex.darksky.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NonSwipeableViewPager extends ViewPager {
    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean pagingEnabled = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        // Not intercepting lets child views keep receiving the gesture.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onTouchEvent(event);
        }

        // Reporting the event as unhandled means drags never move the pager between pages.
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
