/*
 * Icons for the time-range list in the notification editor's dialog: position 1 gets the sun,
 * position 2 the moon, and position 0 or any other position the anytime icon.
 */
package app.debug;

import android.app.Activity;

import net.bravidex.darksky.R;

/**
 * Adapter for picking a NotificationRule time of day from a dialog
 */
public class TimeRangeOptionsAdapter extends CustomNotificationFragment.OptionsAdapter {
  public TimeRangeOptionsAdapter(CustomNotificationFragment outerClass, Activity activity, CharSequence[] items) {
    outerClass.super(activity, items);
  }

  @Override
  public int getIcon(int position) {
    int res;
    switch (position) {
      case 1:
        res = R.drawable.vd_sun;
        break;
      case 2:
        res = R.drawable.vd_moon;
        break;
      default:
        res = R.drawable.vd_anytime;
        break;
    }
    return res;
  }
}
