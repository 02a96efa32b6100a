/*
 * Fades ViewPager pages instead of sliding them. Only the page at position exactly 0 animates to
 * full opacity; every other position animates to transparent. Each fade runs for 250 ms on a
 * hardware layer that is removed when the animation ends.
 */
package app.ui.timeline;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.viewpager.widget.ViewPager;

public class FadeTransformer implements ViewPager.PageTransformer {

  public void transformPage(View view, float position) {
    ViewPropertyAnimator animator = null;

    // Off-screen pages and pages still part-way through a swipe both go to alpha 0.
    if (position <= -1.0F || position >= 1.0F) {
      // Skipping views that are already at their target alpha stops a new animation from starting
      // on every scroll frame.
      if (view.getAlpha() != 0) {
        animator = view.animate().alpha(0);
      }
    } else if (position == 0.0F) {
      if (view.getAlpha() != 1) {
        animator = view.animate().alpha(1);
      }
    } else {
      if (view.getAlpha() != 0) {
        animator = view.animate().alpha(0);
      }
    }

    if (animator != null) {
      // The hardware layer is kept only during the fade; the end listener sets the layer type back
      // to none.
      view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      animator.setDuration(250).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
      }).start();
    }
  }

}
