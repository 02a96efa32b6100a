/*
 * Lets the user file a weather report: the label of one of thirteen condition tiles, together with
 * lightning, fog and hail flags, is sent with the current location through ReportWeatherTask. Tile
 * taps and the three checkbox listeners keep the fields selectedCondition, fog, lightning and hail
 * current, so the submit handler only reads them. On creation the tile whose label matches the
 * current forecast summary is preselected. An enlist group is made visible when the Pressure
 * helper finds a sensor, and a separate checkbox mirrors and writes the report-pressure setting.
 */
package net.bravidex.darksky.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import net.bravidex.darksky.DarkSky;
import net.bravidex.darksky.R;
import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.listeners.LocationTracker;
import net.bravidex.darksky.listeners.Pressure;
import net.bravidex.darksky.tasks.ReportWeatherTask;
import net.bravidex.darksky.util.DLog;

public class ReportFragment extends Fragment {
    public static final String TAG = "Report";

    /**
     * Label text of the chosen tile; it stays null if no tile matched the forecast and none was
     * tapped, and it is passed as is to ReportWeatherTask.
     */
    String selectedCondition;
    boolean fog;
    boolean lightning;
    boolean hail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) { 
        View rootView = inflater.inflate(R.layout.fragment_report, container, false);
        // The host must be DarkSky; its currentForecast and locationTracker are read here and
        // again on submit.
        final DarkSky darksky = (DarkSky)getActivity();

        // Each tile must be a ViewGroup whose second child is a TextView holding its label, as
        // conditionViewString requires.
        final ArrayList<View> conditionViews = new ArrayList<View>();
        conditionViews.add(rootView.findViewById(R.id.clearReport));
        conditionViews.add(rootView.findViewById(R.id.partlyCloudyReport));
        conditionViews.add(rootView.findViewById(R.id.mostlyCloudyReport));
        conditionViews.add(rootView.findViewById(R.id.overcastReport));
        conditionViews.add(rootView.findViewById(R.id.drizzleReport));
        conditionViews.add(rootView.findViewById(R.id.lightRainReport));
        conditionViews.add(rootView.findViewById(R.id.rainReport));
        conditionViews.add(rootView.findViewById(R.id.heavyRainReport));
        conditionViews.add(rootView.findViewById(R.id.sleetReport));
        conditionViews.add(rootView.findViewById(R.id.flurriesReport));
        conditionViews.add(rootView.findViewById(R.id.lightSnowReport));
        conditionViews.add(rootView.findViewById(R.id.snowReport));
        conditionViews.add(rootView.findViewById(R.id.heavySnowReport));

        final HorizontalScrollView horizontal =  (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollView);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Highlights the tapped tile and resets every other one, so after a tap exactly
                // one tile looks selected.
                for (View cView : conditionViews) {
                    if (view == cView) {
                        selectConditionView(cView);
                        // Scrolls so the tile sits 462 pixels right of the strip's left edge; a
                        // tile at x 1000 scrolls to 938, and a negative result is clamped by the
                        // scroll view.
                        horizontal.scrollTo(((int) cView.getX()) - 462, 0);
                    } else {
                        cView.setBackgroundResource(R.drawable.report_background);
                    }
                }
            }
        };

        for (View cView : conditionViews)
            cView.setOnClickListener(onClickListener);

        // Preselection happens only with a valid forecast; otherwise this step marks no tile and
        // selectedCondition stays null.
        if(darksky.currentForecast != null && darksky.currentForecast.isValid())
            selectConditionFromForecast(darksky.currentForecast, conditionViews);

        CheckBox LightningBox = (CheckBox) rootView.findViewById(R.id.checkBox);
        CheckBox FogBox = (CheckBox) rootView.findViewById(R.id.checkBox2);
        CheckBox HailBox = (CheckBox) rootView.findViewById(R.id.checkBox3);

        // Only the helper's sensor field is used here, to decide whether the enlist group is
        // shown.
        Pressure pressureListener = new Pressure(getContext());
        if(pressureListener.sensor != null){
            View enlistGroup = rootView.findViewById(R.id.reportingViewEnlist);
            enlistGroup.setVisibility(View.VISIBLE);
        }

        // Each checkbox writes straight into its field; all three start false and are not restored
        // from saved state.
        FogBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fog = isChecked;
            }
        });

        LightningBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lightning = isChecked;
            }
        });


        HailBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hail = isChecked;
            }
        });

        View submitButton = rootView.findViewById(R.id.submitReport);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click can arrive after the fragment has lost its activity or view, and both
                // are needed below.
                if (getActivity() == null || getView() == null)
                    return;
                LocationTracker tracker = ((DarkSky) getActivity()).locationTracker;
                // A fixed location is rejected first, then a missing current fix; with no tracker
                // at all the thanks message still shows but no report is sent.
                if (tracker != null && tracker.fixedLocation) {
                    Toast.makeText(getContext(), R.string.report_error_fixed_location, Toast.LENGTH_SHORT).show();
                } else if (tracker != null && !tracker.haveCurrentLocation()) {
                    Toast.makeText(getContext(), R.string.report_error, Toast.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(getView(), R.string.report_thanks, Snackbar.LENGTH_LONG).show();
                    if (tracker != null) {
                        LatLng latLng = new LatLng(tracker.getLatitude(), tracker.getLongitude());
                        // Uses the thread-pool executor instead of AsyncTask's default serial one;
                        // the condition and flags are those at the moment of the tap.
                        new ReportWeatherTask(((DarkSky) getActivity()).currentForecast, selectedCondition, fog, lightning, hail)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLng);
                    }
                }
            }
        });

        // The stored value is applied before the listener is attached, so this setChecked does not
        // write the setting back.
        boolean reportPressure = Settings.getReportPressure();
        CheckBox pressureCheckBox = (CheckBox) rootView.findViewById(R.id.reportPressureCheckBox);
        pressureCheckBox.setChecked(reportPressure);

        pressureCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setReportPressure(isChecked);
            }
        });
        return rootView;
    }

    /**
     * Lowercases both sides, so a summary of Light Rain matches a tile labelled light rain;
     * matching tiles are selected and the rest reset. Any exception, such as a tile without the
     * expected TextView, is logged and can leave the tiles only partly updated.
     */
    private void selectConditionFromForecast(Forecast forecast, ArrayList<View> conditionViews) {
        try {
            String summary = forecast.current.summary().toLowerCase();
            for (View cView : conditionViews) {
                if (conditionViewString(cView).toLowerCase().equals(summary)) {
                    selectConditionView(cView);
                } else {
                    cView.setBackgroundResource(R.drawable.report_background);
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            DLog.e(TAG, "Forecast condition: ", ex);
        }
    }

    /**
     * Sets the field and the highlight only; callers reset the other tiles.
     */
    private void selectConditionView(View cView) {
        selectedCondition = conditionViewString(cView);
        cView.setBackgroundResource(R.drawable.report_selected);
    }

    /**
     * Reads child index 1 of the tile; a tile with another structure throws here, which
     * selectConditionFromForecast catches but the tap handler does not.
     */
    private String conditionViewString(View cView) {
        TextView tv = (TextView)((ViewGroup)cView).getChildAt(1);
        return tv.getText().toString();
    }
}
