/*
 * Shows a time picker seeded from the fragment arguments "hour", "minute" and "prefName", and
 * saves the chosen time as one integer under that preference name. The picker uses 24-hour format
 * when the device does.
 */
package net.bravidex.darksky.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.util.DLog;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    int hour;
    int minute;
    String prefName;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Initial time and target preference come from the fragment arguments
        Bundle bundle = getArguments();
        hour = bundle.getInt("hour");
        minute = bundle.getInt("minute");
        prefName = bundle.getString("prefName");

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getContext(), this, hour, minute,
                DateFormat.is24HourFormat(getContext()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Packs the time as hours times 100 plus minutes, for example 7:05 becomes 705 and 23:45
        // becomes 2345.
        int hhmm = hourOfDay * 100 + minute;
        DLog.d("TimePickerFragment", "pref: " + prefName + " " + hhmm);
        Settings.saveInt(prefName, hhmm);
    }
}
