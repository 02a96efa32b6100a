/*
 * Builds the settings screen and binds each control both ways: it first shows the stored value
 * from the Settings and Units holders, then writes back whatever the user picks. onCreateView
 * inflates the layout, hides the subscriber-only rows for non-subscribers, and calls one init
 * method per group of controls. Unit changes also ask the hosting DarkSky activity's location
 * tracker to refresh the forecast. The dew-point choice is mirrored into the static Timeline flag
 * so the timeline follows it at once. Other changes are only persisted.
 */
package net.bravidex.darksky.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.bravidex.darksky.DarkSky;
import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;
import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.ui.DarkSkyTextView;
import net.bravidex.darksky.ui.Timeline;
import net.bravidex.darksky.util.Analytics;
import net.bravidex.darksky.Units;

public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        Analytics.setScreen("Settings Screen");

        // Non-subscribers lose the rate-me row and the widget theme row; initManageSubscription
        // repeats the subscription check and leaves its own row untouched for them.
        if(!DarkSkyApp.subscribed) {
            View rateMe = rootView.findViewById(R.id.settingRateMe);
            rateMe.setVisibility(View.GONE);
            View widgetTheme = rootView.findViewById(R.id.widgetThemeSetting);
            widgetTheme.setVisibility(View.GONE);
        }

        initUnitsSetting(rootView);
        initMapsSetting(rootView);
        initThemeSetting(rootView);
        initCheckboxSettings(rootView);
        initManageSubscription(rootView);
        initVersionAndDebugId(rootView);

        return rootView;
    }

    private void initUnitsSetting(View rootView) {
        Spinner spinner =
                (Spinner) rootView.findViewById(R.id.settingUnits);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.unitTypes, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.ds_simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Maps the stored units code to a spinner index, ignoring case, so the order of
        // R.array.unitTypes must stay us, uk2, ca, si. An unknown code sets no selection, so the
        // spinner keeps its default first entry. Passing false selects without animating.
        if (Units.units.compareToIgnoreCase("us") == 0) {
            spinner.setSelection(0, false);
        } else if (Units.units.compareToIgnoreCase("uk2") == 0) {
            spinner.setSelection(1, false);
        } else if (Units.units.compareToIgnoreCase("ca") == 0) {
            spinner.setSelection(2, false);
        } else if (Units.units.compareToIgnoreCase("si") == 0) {
            spinner.setSelection(3, false);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The position indexes Units.validUnits, so that array must line up with the
                // spinner entries. For example, picking index 3 passes validUnits[3].
                boolean updated = Units.setUnits(Units.validUnits[position]);
                // The forecast is refetched only when setUnits returns true; the null checks skip
                // the refresh if the fragment is detached or no tracker exists yet.
                if(updated) {
                    DarkSky activity = (DarkSky)getActivity();
                    if(activity != null && activity.locationTracker != null) {
                        activity.locationTracker.refreshForecast();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    private void initMapsSetting(View rootView) {
        Spinner spinner = (Spinner) rootView.findViewById(R.id.setting_maps);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.settings_maps, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.ds_simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        // The stored default map is used directly as a spinner index, so it must be a valid
        // position in R.array.settings_maps.
        spinner.setSelection(Settings.getDefaultMap(), false);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Writes only when the choice differs from the stored value, so a selection event
                // for the already-stored entry causes no write.
                if(position != Settings.getDefaultMap()) {
                    Settings.setDefaultMap(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    private void initThemeSetting(View rootView) {
        Spinner themeSpinner = (Spinner)rootView.findViewById(R.id.widgetThemes);
        ArrayAdapter<CharSequence> themeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.pref_themes, R.layout.spinner_item);
        themeAdapter.setDropDownViewResource(R.layout.ds_simple_spinner_dropdown_item);
        themeSpinner.setAdapter(themeAdapter);

        // The stored theme name is matched ignoring case to an index, so R.array.pref_themes must
        // list the four themes in this order.
        if(Settings.getWidgetTheme().compareToIgnoreCase("White on Dark") == 0) {
            themeSpinner.setSelection(0, false);
        } else if(Settings.getWidgetTheme().compareToIgnoreCase("Black on Light") == 0) {
            themeSpinner.setSelection(1, false);
        } else if(Settings.getWidgetTheme().compareToIgnoreCase("Black Transparent") == 0) {
            themeSpinner.setSelection(2, false);
        } else if(Settings.getWidgetTheme().compareToIgnoreCase("White Transparent") == 0) {
            themeSpinner.setSelection(3, false);
        }

        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Settings.validThemes is indexed by spinner position and compared with an exact,
                // case-sensitive compareTo; the theme is saved only when the names differ.
                if(Settings.getWidgetTheme().compareTo(Settings.validThemes[position]) != 0) {
                    Settings.setWidgetTheme(Settings.validThemes[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    private void initVersionAndDebugId(View rootView) {
        TextView version = (TextView)rootView.findViewById(R.id.settingVersion);
        version.setText(Settings.getVersion());

        TextView debugIdField = (TextView)rootView.findViewById(R.id.settingDebugId);
        debugIdField.setText(Settings.getDebugID());
        // A long press copies the shown debug ID to the clipboard, labelled with the
        // settings_debug_id string, and shows a short toast.
        debugIdField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.settings_debug_id), ((TextView)v).getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), R.string.copied, Toast.LENGTH_SHORT).show();

                // Returning true consumes the long press, so no further long-click handling runs.
                return true;
            }
        });
    }

    /**
     * Runs only for subscribers. It fills in the subscription date, makes the row open the store's
     * subscription page, and then makes the row visible.
     */
    private void initManageSubscription(View rootView) {
        if(!DarkSkyApp.subscribed) {
            return;
        }

        DarkSkyTextView manageSubscriptionDescription = (DarkSkyTextView)rootView.findViewById(R.id.settingManageSubscriptionDescription);
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // DarkSkyApp.subscriptionTime is passed to Date as epoch milliseconds and shown as a short
        // date in the default locale.
        String formattedDate = df.format(new Date(DarkSkyApp.subscriptionTime));
        manageSubscriptionDescription.setText(getResources().getString(R.string.settings_manage_subscription_description, formattedDate));

        View manageSubscriptionContainer = rootView.findViewById(R.id.settingManageSubscriptionContainer);
        manageSubscriptionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
                        startActivity(intent);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        });
        manageSubscriptionContainer.setVisibility(View.VISIBLE);
    }

    private void initCheckboxSettings(View rootView) {
        CheckBox analyticsCheckBox = (CheckBox)rootView.findViewById(R.id.settingAnalyicsCheckBox);
        // The box is checked when analytics is disabled, so checking it turns analytics off.
        analyticsCheckBox.setChecked(Settings.getDisableAnalytics());
        analyticsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setDisableAnalytics(isChecked);
            }
        });

        CheckBox feelsLikeCheckBox = (CheckBox)rootView.findViewById(R.id.feelsLikeCheckBox);
        feelsLikeCheckBox.setChecked(Settings.getWidgetFeelsLike());
        feelsLikeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setWidgetFeelsLike(isChecked);
            }
        });

        CheckBox dewPointCheckBox = (CheckBox)rootView.findViewById(R.id.dewPointCheckBox);
        dewPointCheckBox.setChecked(Settings.getUseDewPoint());
        dewPointCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Besides saving, the static Timeline.useDewPoint flag is set directly so the
                // timeline matches the new choice without reloading settings.
                Settings.setUseDewPoint(isChecked);
                Timeline.useDewPoint = isChecked;
            }
        });
    }
}
