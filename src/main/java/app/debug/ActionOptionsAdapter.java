/*
 * Icons for the comparison list in the condition dialog: positions 0 and 2 each get their own
 * icon, and every other position, including 1, shares the downward arrow.
 */
package app.debug;

import android.app.Activity;

import net.bravidex.darksky.R;

/**
 * Adapter for picking a NotificationRule action from a dialog
 */
public class ActionOptionsAdapter extends CustomNotificationFragment.OptionsAdapter {
  public ActionOptionsAdapter(CustomNotificationFragment outerClass, Activity activity, CharSequence[] items) {
    outerClass.super(activity, items);
  }

  @Override
  public int getIcon(int position) {
    if (position == 2) {
      return R.drawable.vd_compare;
    } else if (position == 0) {
      return R.drawable.vd_arrow_up;
    } else {
      return R.drawable.vd_arrow_down;
    }
  }
}
