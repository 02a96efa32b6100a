/*
 * Builds the settings screen: it inflates the layout, hides the rate-me and widget-theme rows for
 * non-premium users, and wires the units and widget-theme spinners to the stored values. A units
 * change is saved through Units and triggers a forecast refresh when a location is known. A theme
 * change is saved through Settings. The version and debug id are shown as text, and the analytics
 * checkbox stores its own flag through MainActivity's preferences.
 */
package net.bravidex.darksky;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsFragment extends Fragment {
    public static final String ARG_SECTION_NUMBER = "section_number";

    public SettingsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflator.inflate(R.layout.fragment_settings, container, false);
        getArguments();
        Analytics.setScreen("Settings Screen");

        // Hide pro settings
        if (!MainActivity.isPremium) {
            // GONE removes the rows from layout entirely, so they take up no space.
            View rateMe = rootView.findViewById(R.id.settingRateMe);
            rateMe.setVisibility(View.GONE);
            View widgetThemes = rootView.findViewById(R.id.widgetThemeSetting);
            widgetThemes.setVisibility(View.GONE);
        }

        // Set up the Units spinner
        Spinner unitsSpinner = (Spinner) rootView.findViewById(R.id.settingUnits);
        ArrayAdapter<CharSequence> spinnerAdapter =
                ArrayAdapter.createFromResource(getContext(), R.array.unitTypes, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner.setAdapter(spinnerAdapter);
        // The indices assume R.array.unitTypes lists us, uk2, ca, si in that order; an unmatched
        // value leaves the spinner on the adapter's default item.
        if (Units.units.compareToIgnoreCase("us") == 0) {
            unitsSpinner.setSelection(0);
        } else if (Units.units.compareToIgnoreCase("uk2") == 0) {
            unitsSpinner.setSelection(1);
        } else if (Units.units.compareToIgnoreCase("ca") == 0) {
            unitsSpinner.setSelection(2);
        } else if (Units.units.compareToIgnoreCase("si") == 0) {
            unitsSpinner.setSelection(3);
        }

        unitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // position indexes Units.validUnits, so that array must list units in the same
                // order as R.array.unitTypes. The forecast is refreshed only when a tracker exists
                // and already has a location.
                Units.setUnits(Units.validUnits[position]);
                if (MainActivity.locationTracker != null && MainActivity.locationTracker.haveLocation()) {
                    MainActivity.locationTracker.refreshForecast();
                }
            }
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        Spinner widgetThemeSpinner = (Spinner) rootView.findViewById(R.id.widgetThemes);
        spinnerAdapter =
                ArrayAdapter.createFromResource(getContext(), R.array.pref_themes, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widgetThemeSpinner.setAdapter(spinnerAdapter);
        // Each branch reads the stored theme again. An unmatched value leaves the spinner on its
        // default item, and the order 0..3 mirrors Settings.validThemes.
        if (Settings.getWidgetTheme().compareToIgnoreCase("White on Dark") == 0) {
            widgetThemeSpinner.setSelection(0);
        } else if (Settings.getWidgetTheme().compareToIgnoreCase("Black on Light") == 0) {
            widgetThemeSpinner.setSelection(1);
        } else if (Settings.getWidgetTheme().compareToIgnoreCase("Black Transparent") == 0) {
            widgetThemeSpinner.setSelection(2);
        } else if (Settings.getWidgetTheme().compareToIgnoreCase("White Transparent") == 0) {
            widgetThemeSpinner.setSelection(3);
        }

        widgetThemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The spinner position maps straight to Settings.validThemes, so both lists must
                // stay in the same order.
                Settings.setWidgetTheme(Settings.validThemes[position]);
            }
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Get version
        TextView version = (TextView) rootView.findViewById(R.id.settingVersion);
        version.setText(Settings.getVersion());

        // Get debugID
        TextView debugId = (TextView) rootView.findViewById(R.id.settingDebugId);
        // On first display this generates and persists a new debug id through getDebugID.
        debugId.setText(Settings.getDebugID());

        // Get analytics checkbox
        CheckBox analyticsCheckBox = (CheckBox) rootView.findViewById(R.id.settingAnalyicsCheckBox);
        // Reads the key "DisableGoogleAnalytics" through MainActivity.prefs. That is not
        // Settings.DISABLE_ANALYTICS ("DisableAnalytics"), so this checkbox and
        // Settings.getDisableAnalytics hold separate values. A checked box means analytics is
        // disabled.
        MainActivity.disableGoogleAnalytics = MainActivity.prefs.getBoolean("DisableGoogleAnalytics", false);
        analyticsCheckBox.setChecked(MainActivity.disableGoogleAnalytics);
        analyticsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The static flag is updated before the commit, so code reading
                // MainActivity.disableGoogleAnalytics sees the change at once, even before it is
                // stored.
                MainActivity.disableGoogleAnalytics = isChecked;
                MainActivity.prefsEdit.putBoolean("DisableGoogleAnalytics", isChecked);
                MainActivity.prefsEdit.commit();
            }
        });

        return rootView;
    }
}
