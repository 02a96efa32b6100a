/*
 * Watches layout transitions in the fragment's content and, when a notification card appears
 * outside the visible area, smooth-scrolls the fragment's scroll view to it. startTransition
 * clears the fragment's cardScrolledThisTransition flag and endTransition sets it after handling a
 * card, so later ends are ignored until another transition starts. The fragment's scrollBounds and
 * hitRect are reused as scratch rectangles.
 */
package app.debug;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import net.bravidex.darksky.ui.NotificationCard;

public class CardTransitionListener implements LayoutTransition.TransitionListener {
    public final NotificationSettingsFragment fragment;

    public CardTransitionListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
        fragment.cardScrolledThisTransition = false;
    }

    @Override
    public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
        // Returns early unless the fragment is resumed, no card has been handled since the last
        // start, the change is an appearance, and the view is a NotificationCard.
        if(!(fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))) {
            return;
        }
        if(fragment.cardScrolledThisTransition) {
            return;
        }
        if(transitionType != LayoutTransition.APPEARING) {
            return;
        }
        if(!(view instanceof NotificationCard)) {
            return;
        }
        // scroll a newly appeared card into view once
        fragment.cardScrolledThisTransition = true;
        // getDrawingRect gives the visible region shifted by the current scroll. The card's hit
        // rect is in its parent's coordinates.
        fragment.scrollView.getDrawingRect(fragment.scrollBounds);
        view.getHitRect(fragment.hitRect);
        if(!fragment.scrollBounds.contains(fragment.hitRect)) {
            int index = fragment.contentLayout.getChildCount() - 1;
            int scrollY;
            // The last child scrolls to its bottom edge so the whole card shows at the end; any
            // other card scrolls to its top. For example, a card that is not last with top 1200
            // and bottom 1500 scrolls to y 1200.
            if(view == fragment.contentLayout.getChildAt(index)) {
                scrollY = fragment.hitRect.bottom;
            } else {
                scrollY = fragment.hitRect.top;
            }
            fragment.scrollView.smoothScrollTo(0, scrollY);
        }
    }
}
