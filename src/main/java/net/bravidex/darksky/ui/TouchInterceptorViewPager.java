/*
 * ViewPager subclass that adds a listener setter and an empty listener interface; touch
 * interception is passed unchanged to ViewPager.
 */
package net.bravidex.darksky.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class TouchInterceptorViewPager extends ViewPager {

    public TouchInterceptorViewPager(Context context) {
        super(context);
    }

    public TouchInterceptorViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns whatever ViewPager decides, so paging gestures behave as in the base class.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    public void setTouchInterceptorListener(OnTouchInterceptorListener listener) {
        // the listener is not used
    }

    public interface OnTouchInterceptorListener {

    }
}
