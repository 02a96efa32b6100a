/*
 * Dialog fragment that shows a time picker; its start time and target preference key come from the
 * arguments hour, minute and prefName. When a time is set it is stored as one integer, hour * 100
 * + minute, so 7:05 becomes 705. With an empty key nothing is stored.
 */
package app.debug;

import app.cache.AppPrefs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.HashMap;

public final class TimePickerFragment extends androidx.fragment.app.DialogFragment implements TimePickerDialog.OnTimeSetListener {
  public HashMap viewCache;
  public int hour;
  public int minute;

  @Override
  public Dialog onCreateDialog(Bundle bundle) {
    Bundle arguments = getArguments();
    if (arguments != null) {
      this.hour = arguments.getInt("hour");
      this.minute = arguments.getInt("minute");
      this.prefName = arguments.getString("prefName", "");
    }
    TimePickerDialog timePickerDialog = new TimePickerDialog(this.getContext(), this.getTheme(), this, this.hour, this.minute, DateFormat.is24HourFormat(this.getContext()));

    return timePickerDialog;
  }

  public String prefName = "";

  /**
   * Clears the view cache when the view goes, if one was ever created.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    HashMap hashMap = this.viewCache;
    if (hashMap != null) {
      hashMap.clear();
    }
  }

  @Override
  public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
    boolean hasPrefName = this.prefName.length() > 0;
    if (hasPrefName) {
      // Stored as hour * 100 + minute
      AppPrefs.putInt(this.prefName, hourOfDay * 100 + minuteOfHour);
    }
  }
}
