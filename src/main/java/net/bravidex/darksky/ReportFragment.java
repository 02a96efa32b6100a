/*
 * Builds a screen where the user picks one weather condition from a horizontal strip of tiles,
 * ticks fog, lightning or hail, and sends a report. onCreateView wires every tile to one shared
 * click handler and preselects the tile whose label matches the current forecast summary.
 * selectConditionView is the one place that records a choice and highlights a tile. Tile selection
 * and the checkbox listeners write into fields that the ReportWeather task reads on a background
 * thread when submit is pressed. The task shows a thank-you dialog first, then sends the report
 * and logs an analytics event with the outcome.
 */
package net.bravidex.darksky;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class ReportFragment extends Fragment {

    public static final String TAG = "Report";
    /**
     * Each of these three is set only by its matching checkbox listener and read in
     * ReportWeather.doInBackground; all start false, so an untouched box is reported as absent.
     */
    boolean fog;
    boolean hail;
    boolean lightning;
    /**
     * Tiles in display order; each must be a ViewGroup whose second child is a TextView, because
     * conditionViewString reads the label from there.
     */
    ArrayList<View> conditionViews = new ArrayList<>();
    View selectedConditionView;
    /**
     * Label text of the selected tile, sent with the report; stays null if no tile matches the
     * forecast and the user taps none.
     */
    String selectedCondition;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_report, container, false);
        Bundle bundle = this.getArguments();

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

        final HorizontalScrollView horizontal = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollView);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks every tile so the tapped one is highlighted and all others get the plain
                // background, leaving exactly one tile selected.
                for (View cView : conditionViews) {
                    if (v == cView) {
                        selectConditionView(cView);
                        // Scrolls the strip horizontally to a position derived from the tapped
                        // tile's x coordinate.
                        horizontal.scrollTo((int) cView.getX() - 462, 0);
                    } else {
                        cView.setBackgroundResource(R.drawable.report_background);
                    }
                }

            }

        };

        for (View cView : conditionViews) {
            cView.setOnClickListener(onClickListener);
        }


        // Runs after the click listeners are attached and preselects the tile matching the current
        // forecast, so the user can submit without tapping.
        selectConditionFromForecast(MainActivity.currentForecast);

        final CheckBox LightningBox = (CheckBox) rootView.findViewById(R.id.checkBox);
        final CheckBox FogBox = (CheckBox) rootView.findViewById(R.id.checkBox2);
        final CheckBox HailBox = (CheckBox) rootView.findViewById(R.id.checkBox3);
        Pressure pressure = new Pressure(getContext());

        // The enlist view is made visible only when a pressure sensor is present; otherwise it
        // keeps its layout visibility.
        if (pressure.sensor != null) {
            rootView.findViewById(R.id.reportingViewEnlist).setVisibility(View.VISIBLE);
        }


        FogBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fog = isChecked;
            }
        });

        LightningBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lightning = isChecked;
            }
        });

        HailBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hail = isChecked;
            }
        });

        View submitButton = rootView.findViewById(R.id.submitReport);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new task on the shared thread pool, so repeated taps send
                // repeated reports.
                new ReportWeather().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // The pressure checkbox starts from the stored setting and writes every change straight
        // back, independent of the submit button.
        final boolean reportPressure = Settings.getReportPressure();
        CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.reportPressureCheckBox);
        checkBox.setChecked(reportPressure);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings.setReportPressure(b);
            }
        });

        return rootView;
    }

    /**
     * Compares the forecast's current summary with each tile label, ignoring case. Any exception,
     * for example from a null forecast or summary, is logged and stops the loop partway, possibly
     * with no tile selected.
     */
    private void selectConditionFromForecast(Forecast forecast) {
        try {
            String summary = forecast.current.summary().toLowerCase();


            for (View cView : conditionViews) {
                if (conditionViewString(cView).toLowerCase().equals(summary)) {
                    selectConditionView(cView);
                } else {
                    cView.setBackgroundResource(R.drawable.report_background);
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, "Forecast condition: " + exception.toString());

        }
    }

    /**
     * Records the tile and its label and applies the selected background; callers reset the other
     * tiles themselves.
     */
    private void selectConditionView(View cView) {
        selectedConditionView = cView;
        selectedCondition = conditionViewString(cView);
        cView.setBackgroundResource(R.drawable.report_selected);
    }

    private String conditionViewString(View cView) {
        // Casts without checking, so a tile that is not a ViewGroup, or lacks a TextView at index
        // 1, throws.
        TextView tv = (TextView) ((ViewGroup) cView).getChildAt(1);
        return tv.getText().toString();
    }

    /**
     * Builds the acknowledgement but does not show it; Dismiss jumps the pager back to its first
     * page without animation.
     */
    public Dialog acknowledgeDialog() {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Thanks! Your report will help us make your forecasts even better.")
                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.pagerFragment.viewPager.setCurrentItem(0, false);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }


    /**
     * Runs the network report off the UI thread. response and error are fields so that
     * onPostExecute can read what doInBackground set.
     */
    class ReportWeather extends AsyncTask<String, String, String> {

        private String response;
        Exception error;

        // <params, progress, result>

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the request starts, so the thanks appears whether or
            // not sending later succeeds.
            acknowledgeDialog().show();

        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Reads the fragment's selection and checkbox fields at the moment the background
                // work runs, not when submit was tapped.
                response = Forecast.reportWeather(MainActivity.locationTracker, MainActivity.currentForecast,
                        selectedCondition, fog, lightning, hail,
                        MainActivity.prefs.getString("DebugID", "NoDebugID"));
            } catch (Exception except) {
                error = except;
                Log.e(TAG, "ReportWeather: " + except.toString());

            }
            // The return value is unused; the outcome travels through the response and error
            // fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            Log.i(TAG, "ReportWeather: " + response);
            String errorMessage = "Sent";
            // Only the presence of an exception decides the tracked label; a null response with no
            // error still counts as Sent.
            if (error != null) {
                errorMessage = "Error";
            }
            Analytics.trackEvent("ReportWeather", errorMessage);
        }

    }
}
