/*
 * Shared pre-draw listener whose onPreDraw returns false, which cancels the current draw pass of
 * any view tree it is attached to.
 */
package app.ui.timeline;

import android.view.ViewTreeObserver;

public final class TimelinePreDrawListener implements ViewTreeObserver.OnPreDrawListener {
  
  public static final TimelinePreDrawListener INSTANCE = new TimelinePreDrawListener();

  private TimelinePreDrawListener() {}

  public final boolean onPreDraw() {
    return false;
  }
}
