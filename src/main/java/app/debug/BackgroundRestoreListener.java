/*
 * When an animation ends, this restores the stored drawable as the background of the fragment's
 * location text view, and does nothing if that view is null.
 */
package app.debug;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public class BackgroundRestoreListener extends AnimatorListenerAdapter {
    public final NotificationSettingsFragment fragment;
    public final Drawable background;

    public BackgroundRestoreListener(NotificationSettingsFragment fragment, Drawable background) {
        this.fragment = fragment;
        this.background = background;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // The field is read when the animation ends, not when the listener is built, so the view
        // present at that moment is the one updated.
        TextView textView = fragment.locationText;
        if(textView != null) {
            textView.setBackground(background);
        }
    }
}
