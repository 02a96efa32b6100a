/*
 * A LinearLayout that by default takes every touch away from its children, because
 * onInterceptTouchEvent returns true while clickEnabled is false, its initial value.
 * setClickEnabled(true) lets touches reach the children again.
 */
package net.bravidex.darksky.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class NonClickableLinearLayout extends LinearLayout {

    public boolean clickEnabled;

    public NonClickableLinearLayout(Context context) {
        super(context);
    }

    public NonClickableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonClickableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NonClickableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting sends the gesture to this layout's own onTouchEvent instead of the child.
        return !clickEnabled;
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }
}
