/*
 * Builds the form for a new custom weather alert: three spinners filled from string arrays, a
 * threshold NumberPicker and a TimeButton. Choosing a parameter sets the picker's range and
 * default value, and for snowfall it swaps the rise/fall spinner for fixed "will exceed" text.
 * Save reads each spinner position as an index into the matching CustomNotification choice array,
 * builds the alert, stores it through Settings, and puts the pager fragment back into the
 * container. While resumed, the fragment listens to the shared preferences, so a change to the
 * notification time refreshes the time button.
 */
package net.bravidex.darksky;

import net.bravidex.darksky.data.CustomNotification;
import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.util.Analytics;
import net.bravidex.darksky.ui.TimeButton;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

public class CustomAlertFragment extends androidx.fragment.app.Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    SharedPreferences prefs;
    Button cancelButton;
    Button saveButton;
    Spinner timeRangeSpinner;
    Spinner parameterSpinner;
    Spinner riseFallSpinner;
    NumberPicker thresholdPicker;
    TimeButton timeButton;
    TextView ifThe;
    TextView willExceed;

    /**
     * The picker always runs from 0, so this offset turns its value into the real threshold;
     * setupThreshold sets it, and the save path and formatter read it.
     */
    int thresholdMin = 0;
    public final static String TAG = "CustomAlertFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.new_custom_alert, container, false);

        Analytics.setScreen("Custom Alert Screen");

        getArguments();
        final Context context = getContext();

        saveButton = (Button) rootView.findViewById(R.id.customSave);

        timeRangeSpinner = (Spinner) rootView.findViewById(R.id.customTimeRange);
        setupSpinner(context, timeRangeSpinner, R.array.custom_time_range);

        parameterSpinner = (Spinner) rootView.findViewById(R.id.customParameter);
        setupSpinner(context, parameterSpinner, R.array.custom_parameter);

        riseFallSpinner = (Spinner) rootView.findViewById(R.id.customRiseFall);
        setupSpinner(context, riseFallSpinner, R.array.custom_rise_fall);

        thresholdPicker = (NumberPicker) rootView.findViewById(R.id.customThreshold);

        //
        // Time button
        //
        Settings.setCustomNotificationTime(800);
        // The stored notification time is reset just before this, and the button is tied to the
        // same preference key that the change listener watches.
        timeButton = (TimeButton) rootView.findViewById(R.id.customTimePicker);
        timeButton.setFragmentManager(getFragmentManager());
        timeButton.setPreference("CustomNotificationTime", 800);
        ifThe = (TextView) rootView.findViewById(R.id.customIfThe);
        willExceed = (TextView) rootView.findViewById(R.id.customWillExceed);

        parameterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position indexes PARAMETERS directly, so the custom_parameter array
                // must list its items in the same order.
                String parameter = CustomNotification.PARAMETERS[i];

                Log.d(TAG, "parameter selected position=" + i + " param=" + parameter);
                // These defaults are restored on every selection, so only while snowfall is
                // selected are the rise/fall spinner hidden and the fixed text shown.
                willExceed.setVisibility(View.GONE);
                riseFallSpinner.setVisibility(View.VISIBLE);
                switch (parameter) {
                    case "temperature":
                    case "apparentTemperature":
                        if (Units.tempUnits().equals("F"))
                            setupThreshold(-40, 120, 50);
                        else
                            setupThreshold(-40, 50, 10);
                        break;
                    case "precipProbability":
                        setupThreshold(0, 100, 50);
                        break;
                    case "uvIndex":
                        setupThreshold(0, 15, 5);
                        break;
                    case "windSpeed":
                        setupThreshold(0, 100, 20);
                        break;
                    case "snowfall":
                        // The default is four inches converted to the current precipitation unit,
                        // then truncated to an int.
                        setupThreshold(0, 100, (int) Units.fromInches(4));
                        willExceed.setVisibility(View.VISIBLE);
                        riseFallSpinner.setVisibility(View.GONE);
                        break;
                    case "humidity":
                        setupThreshold(0, 100, 80);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the stored time into the button before reading it, so the alert uses the
                // latest saved hour and minute.
                timeButton.setTime(Settings.getCustomNotificationTime());
                int hour = timeButton.getHour();
                int minute = timeButton.getMinute();

                String parameter = CustomNotification.PARAMETERS[parameterSpinner.getSelectedItemPosition()];
                String timeRange = CustomNotification.TIME_RANGES[timeRangeSpinner.getSelectedItemPosition()];
                // The rise/fall position is read even when the spinner is hidden for snowfall, and
                // the CONDITIONS array must follow custom_rise_fall's order.
                String condition = CustomNotification.CONDITIONS[riseFallSpinner.getSelectedItemPosition()];
                // Adds the offset back: for Fahrenheit temperature (min -40), a picker value of 90
                // gives a threshold of 50.
                float threshold = thresholdPicker.getValue() + thresholdMin;
                // Percentage parameters are stored as fractions, so 80 becomes 0.8;
                // CustomNotification multiplies by 100 again when it formats them.
                if (parameter.equals("humidity") || parameter.equals("precipProbability"))
                    threshold /= 100.0;

                CustomNotification newAlert = new CustomNotification(hour, minute, parameter, timeRange, condition, threshold);
                Log.d(TAG, "save new alert: " + newAlert.encode());
                Settings.addCustomNotification(newAlert);


                // Return to the pager fragment
                Fragment newFragment = MainActivity.pagerFragment;
                // Navigation goes through the pager fragment and the fragment manager that
                // MainActivity holds in static fields.
                FragmentTransaction transaction = MainActivity.support.beginTransaction();

                // The same fade is used for enter and exit and for their back-stack reversal.
                transaction.setCustomAnimations(
                        android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.replace(R.id.container, newFragment);
                transaction.commit();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with onPause, so the listener only receives changes while the
        // fragment is in the foreground.
        Settings.prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Settings.prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Log.d(TAG, "onSharedPreferenceChanged: " + key);
        switch (key) {
            case "CustomNotificationTime":
                // Keeps the button showing the stored notification time whenever that preference
                // changes.
                timeButton.setTime(Settings.getCustomNotificationTime());
                break;
        }
    }

    private void setupSpinner(Context context, Spinner spinner, int arrayResourceID) {
        // The closed spinner uses the app's spinner_item layout, and the open list uses the
        // platform's standard dropdown row.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, arrayResourceID, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    /**
     * Turns the range tmin..tmax into a 0-based picker plus an offset. For example, (0, 15, 5)
     * gives a maximum of 15 and a value of 5, while (-40, 120, 50) gives a maximum of 160 and a
     * value of 90, which the formatter shows as 50.
     */
    private void setupThreshold(int tmin, int tmax, int setting) {
        thresholdMin = tmin;
        // The maximum is set before the value, so the value is clamped against the new range
        // rather than the previous one.
        thresholdPicker.setMaxValue(tmax - tmin);
        thresholdPicker.setMinValue(0);
        thresholdPicker.setValue(setting - tmin);
        thresholdPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return Integer.toString(thresholdMin + i);
            }
        });
        // Keeps focus off the picker's child views, so its inner text field can't be focused for
        // typing and values are chosen only by scrolling.
        thresholdPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

}
