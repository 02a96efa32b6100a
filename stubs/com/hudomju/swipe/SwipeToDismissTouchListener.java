// Stand-in for the swipe-to-dismiss library's listener: not the real library; a horizontal swipe or fling slides a list row out, pending until the delay or undo.
package com.hudomju.swipe;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import com.hudomju.swipe.adapter.ListViewAdapter;

/**
 * Slides and fades the whole row itself, whereas the library swaps the row's content for its undo
 * view while a dismiss is pending.
 */
public class SwipeToDismissTouchListener<T extends ListViewAdapter> implements View.OnTouchListener {
  public interface DismissCallbacks<T> {
    boolean canDismiss(int position);

    void onPendingDismiss(T recyclerView, int position);

    void onDismiss(T recyclerView, int position);
  }

  private final T adapter;
  private final DismissCallbacks<T> callbacks;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable dismissRunnable = this::processPendingDismisses;
  private final int slop, minFling;
  private long dismissDelay;
  private boolean paused, swiping;
  private float downX, downY;
  private View downView, pendingView;
  private int downPosition, pendingPosition;
  private VelocityTracker velocity;

  public SwipeToDismissTouchListener(T adapter, DismissCallbacks<T> callbacks) {
    this.adapter = adapter;
    this.callbacks = callbacks;
    ViewConfiguration vc = ViewConfiguration.get(adapter.getListView().getContext());
    slop = vc.getScaledTouchSlop();
    minFling = vc.getScaledMinimumFlingVelocity() * 16;
  }

  public void setDismissDelay(long ms) { dismissDelay = ms; }

  public Object makeScrollListener() {
    return new AbsListView.OnScrollListener() {
      @Override public void onScrollStateChanged(AbsListView view, int state) { paused = state == SCROLL_STATE_TOUCH_SCROLL; }

      @Override public void onScroll(AbsListView view, int first, int visible, int total) {}
    };
  }

  public boolean existPendingDismisses() { return pendingView != null; }

  public void processPendingDismisses() {
    handler.removeCallbacks(dismissRunnable);
    if (pendingView == null) return;
    restore(pendingView, false);
    pendingView = null;
    callbacks.onDismiss(adapter, pendingPosition);
  }

  public void undoPendingDismiss() {
    handler.removeCallbacks(dismissRunnable);
    if (pendingView != null) restore(pendingView, true);
    pendingView = null;
  }

  private static void restore(View v, boolean animate) {
    if (animate) v.animate().translationX(0).alpha(1).start();
    else { v.setTranslationX(0); v.setAlpha(1); }
  }

  @Override public boolean onTouch(View v, MotionEvent e) {
    ListView list = adapter.getListView();
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        if (paused) return false;
        downView = null;
        android.graphics.Rect r = new android.graphics.Rect();
        for (int i = 0; i < list.getChildCount(); i++) {
          View child = list.getChildAt(i);
          child.getHitRect(r);
          if (r.contains((int) e.getX(), (int) e.getY())) {
            int pos = list.getPositionForView(child);
            if (pos != ListView.INVALID_POSITION && callbacks.canDismiss(pos)) { downView = child; downPosition = pos; }
            break;
          }
        }
        if (downView != null) {
          downX = e.getRawX();
          downY = e.getRawY();
          velocity = VelocityTracker.obtain();
          velocity.addMovement(e);
        }
        return false;
      case MotionEvent.ACTION_MOVE:
        if (downView == null || paused) return false;
        velocity.addMovement(e);
        float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
        if (!swiping && Math.abs(dx) > slop && Math.abs(dy) < Math.abs(dx) / 2) {
          swiping = true;
          list.requestDisallowInterceptTouchEvent(true);
          MotionEvent cancel = MotionEvent.obtain(e);
          cancel.setAction(MotionEvent.ACTION_CANCEL);
          list.onTouchEvent(cancel);
          cancel.recycle();
        }
        if (!swiping) return false;
        downView.setTranslationX(dx);
        downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(dx) / Math.max(1, downView.getWidth())));
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (downView == null) return false;
        boolean wasSwiping = swiping;
        float deltaX = e.getRawX() - downX;
        boolean dismiss = false;
        if (swiping && e.getActionMasked() == MotionEvent.ACTION_UP) {
          velocity.addMovement(e);
          velocity.computeCurrentVelocity(1000);
          float vx = velocity.getXVelocity();
          // Unlike the library, this fling test has no maximum-velocity limit, so any fast
          // horizontal fling counts.
          dismiss = Math.abs(deltaX) > downView.getWidth() / 2f
              || (Math.abs(vx) > minFling && Math.abs(vx) > Math.abs(velocity.getYVelocity()) && (vx < 0) == (deltaX < 0));
        }
        if (dismiss) dismiss(downView, downPosition, deltaX < 0);
        else if (swiping) restore(downView, true);
        velocity.recycle();
        velocity = null;
        downView = null;
        swiping = false;
        return wasSwiping;
      default:
        return false;
    }
  }

  private void dismiss(View view, int position, boolean left) {
    processPendingDismisses();
    view.animate().translationX(left ? -view.getWidth() : view.getWidth()).alpha(0).start();
    pendingView = view;
    pendingPosition = position;
    callbacks.onPendingDismiss(adapter, position);
    handler.postDelayed(dismissRunnable, dismissDelay);
  }
}
