/*
 * When an animation starts, takes the checkmark off the host fragment's set-as-default button and
 * puts the checkmark's alpha back to full. It then swaps the button's label, but only while the
 * label still reads the expected text. Nothing happens if the host has no button.
 */
package app.debug;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class ButtonResetAnimListener extends AnimatorListenerAdapter
{
    public final WidgetConfigureFragment host;
    public final String expectedText;
    public final String replacementText;

    public ButtonResetAnimListener(WidgetConfigureFragment host, String expectedText, String replacementText)
    {
        this.host = host;
        this.expectedText = expectedText;
        this.replacementText = replacementText;
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
        super.onAnimationStart(animation);

        if (host.setAsDefaultButton != null)
        {
            // All four compound drawables are cleared, so the button is left with no icon on any
            // side. This undoes the left-side checkmark that TextSwapAnimListener attaches.
            host.setAsDefaultButton.setCompoundDrawables(null, null, null, null);
            // reset the checkmark's alpha
            host.checkmarkDrawable.setAlpha(255);

            // replace the text only while the button still shows the expected one
            if (expectedText.contentEquals(host.setAsDefaultButton.getText())) {
                host.setAsDefaultButton.setText(replacementText);
            }
        }
    }
}
