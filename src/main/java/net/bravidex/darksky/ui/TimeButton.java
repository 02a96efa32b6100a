/*
 * setPreference reads the stored hhmm value, setTime splits it and shows it in the device's 12- or
 * 24-hour format, and a click opens a TimePickerFragment seeded with the current hour, minute and
 * preference key. The hour and minute fields always mirror the text last shown.
 */
package net.bravidex.darksky.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentManager;

import app.debug.TimePickerFragment;

import net.bravidex.darksky.Units;
import net.bravidex.darksky.data.Settings;

/** Shows a time of day (hhmm); a click opens the time picker, which saves the pick under the button's preference. */
public class TimeButton extends AppCompatButton implements View.OnClickListener {
    private FragmentManager fragmentManager;
    private String preference;
    private int hour, minute;

    public TimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setPreference(String key, int defaultTime) {
        preference = key;
        // defaultTime is also hhmm and is used when the key is not stored yet.
        setTime(Settings.prefs.getInt(key, defaultTime));
    }

    public void setTime(int hhmm) {
        // 1845 gives hour 18 and minute 45; the parts are not checked against any range.
        hour = hhmm / 100;
        minute = hhmm % 100;
        setText(Units.timeString(hour, minute, DateFormat.is24HourFormat(getContext())));
    }

    public int getHour() { return hour; }

    public int getMinute() { return minute; }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        args.putString("prefName", preference);
        TimePickerFragment picker = new TimePickerFragment();
        picker.setArguments(args);
        // The preference key also serves as the fragment tag; without an earlier
        // setFragmentManager call the manager is null and show throws.
        picker.show(fragmentManager, preference);
    }
}
