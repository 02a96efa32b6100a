/*
 * When an animation starts, fixes the host button's layout width at its current measured pixel
 * width. At the next layout pass the button then keeps that width instead of resizing to fit new
 * content.
 */
package app.debug;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class ButtonResizeListener extends AnimatorListenerAdapter
{
    public final WidgetConfigureFragment host;

    public ButtonResizeListener(WidgetConfigureFragment host)
    {
        this.host = host;
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
        super.onAnimationStart(animation);

        if (host.setAsDefaultButton != null)
        {
            // The layout params are changed in place and requestLayout is not called, so the width
            // applies whenever the next layout pass runs.
            host.setAsDefaultButton.getLayoutParams().width = host.setAsDefaultButton.getWidth();
        }
    }
}
