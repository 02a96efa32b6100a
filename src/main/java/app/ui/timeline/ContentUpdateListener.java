/*
 * Listener run when an outgoing animation finishes: it writes new content straight into a
 * TimelineView2's fields, lays the text out again, may recolor it, and then restores full opacity.
 * It reads the view's bounds, angle and paints at that moment, so their values when the animation
 * ends decide the result.
 */
package app.ui.timeline;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * Applies new text, unit and description to the view once its outgoing animation ends, then fades
 * the text back in.
 */
public class ContentUpdateListener extends AnimatorListenerAdapter {
    public final TimelineView2 view;
    public final String text;
    public final String unit;
    public final String contentDescription;
    public final boolean colorChanged;

    public ContentUpdateListener
            (TimelineView2 view, String text, String unit, String contentDescription,
             boolean colorChanged) {
        super();
        this.view = view;
        this.text = text;
        this.unit = unit;
        this.contentDescription = contentDescription;
        this.colorChanged = colorChanged;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        // Skips all updates while the view has no width (the bounds width floors to 0), so a view
        // that is not laid out keeps its old content and no fade starts.
        if (Math.floor(view.bounds.width()) > 0) {
            view.setContentDescription(contentDescription);

            // Update content
            view.text = text;
            view.unit = unit;
            // A NaN angle means centered text with no tick. Any real angle left-aligns the text
            // and rebuilds the tick path before fitText measures.
            view.leftAligned = !Double.isNaN(view.angle);
            if (view.leftAligned) view.buildTickPath();
            view.fitText();

            // Only for light text after a color change: the lozenge background becomes the text
            // color. If the lozenge fill already equals that color, the lozenge text color is used
            // instead.
            if (colorChanged && view.isLightText) {
                int textColor = view.lozengeBackground;
                if (view.lozengeFillPaint.getColor() == textColor) textColor = view.lozengeTextColor;
                view.valuePaint.setColor(textColor);
                view.tickPaint.setColor(textColor);
            }

            // Fade new content in
            boolean needsAlphaAnimator = view.valuePaint.getAlpha() != 255;
            // At alpha 255 only a redraw is requested. Otherwise alpha animates from its current
            // value to 255 over 350 ms, and the view's onAlphaUpdate handles each frame.
            if (needsAlphaAnimator) {
                view.alphaAnimator = ValueAnimator.ofInt(view.valuePaint.getAlpha(), 255);
                view.alphaAnimator.setDuration(350);
                view.alphaAnimator.addUpdateListener(animation2 -> view.onAlphaUpdate(animation2));
                view.alphaAnimator.start();
            } else {
                view.invalidate();
            }
        }
    }
}
