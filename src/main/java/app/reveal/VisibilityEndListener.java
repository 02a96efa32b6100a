/*
 * When an animation ends, hides the stored view with GONE and then notifies the EndCallback.
 */
package app.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class VisibilityEndListener extends AnimatorListenerAdapter {

    public final EndCallback callback;
    public final View view;

    public VisibilityEndListener(View view, EndCallback callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The view is hidden before the callback runs, so the callback sees it already gone.
        view.setVisibility(View.GONE);
        callback.onFinished();
    }
}
