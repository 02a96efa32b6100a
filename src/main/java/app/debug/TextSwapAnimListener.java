/*
 * When an animation starts, swaps the host button's label to the replacement text if it still
 * shows the expected text. It then sets the host's checkmark drawable as the button's left
 * compound drawable and starts its animation.
 */
package app.debug;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class TextSwapAnimListener extends AnimatorListenerAdapter
{
    public final WidgetConfigureFragment host;
    public final String expectedText;
    public final String replacementText;

    public TextSwapAnimListener(WidgetConfigureFragment configureFragment, String expectText, String replacementText)
    {
        this.host = configureFragment;
        this.expectedText = expectText;
        this.replacementText = replacementText;
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
        super.onAnimationStart(animation);
        // When the button is null, neither the text swap nor the checkmark animation happens.
        if (host.setAsDefaultButton != null)
        {
            // contentEquals compares characters, whatever CharSequence type getText returns. If
            // the label differs it is left as is, but the checkmark steps below still run.
            if (expectedText.contentEquals(host.setAsDefaultButton.getText()))
            {
                host.setAsDefaultButton.setText(replacementText);
            }

            // perform checkmark transition
            host.setAsDefaultButton.setCompoundDrawablesWithIntrinsicBounds(
                    host.checkmarkDrawable,
                    null, null, null
            );

            // The drawable is attached to the button before start(), so the animation it runs is
            // the one shown on the button.
            host.checkmarkDrawable.start();
        }
    }
}
