/*
 * Builds the settings screen and keeps it in step with stored preferences. onCreateView inflates
 * the layout, hides the widget and notification rows when the app's subscribed flag is false, and
 * fills each row's label from AppPrefs. It then wires each row to a single-choice dialog, a
 * sub-fragment, an external page or a clipboard copy, and writes choices back through AppPrefs.
 * Unit changes and debug-mode changes are also posted on the EventBus. While resumed, the fragment
 * listens for preference changes to refresh the do-not-disturb label, and for Sentinel events to
 * show or hide the debug-mode area. View fields are set in onCreateView and cleared in
 * onDestroyView, so callbacks check them for null.
 */
package app.debug;

import app.cache.AppPrefs;
import app.cache.DebugSettings;
import app.data.Sentinel;
import app.data.UnitsChangedEvent;
import app.ui.timeline.AlertBuilder;
import app.ui.timeline.SingleChoiceDialog;
import app.util.UnitConverter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.util.AppResources;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.bravidex.darksky.DarkSky;
import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;
import net.bravidex.darksky.services.PeriodicWidgetJobService;
import net.bravidex.darksky.ui.DarkSkyTextView;
import net.bravidex.darksky.ui.MultiClickTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends ViewCacheFragment
implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Position of the current unit system in the unitTypes array. The units dialog reads it as the
     * preselected item each time it opens, so the choice handler must update it.
     */
    public int unitIndex;
    public TextView doNotDisturbValue;
    public TextView widgetIntervalValue;
    /**
     * Display labels for widget update intervals. Positions 0 to 3 must match the millisecond
     * values used when reading and writing WidgetUpdateInterval below.
     */
    public String[] widgetIntervals;
    public LinearLayout settingsContainer;
    public View debugModeContainer;
    public EditText debugEntryInput;
    /**
     * Row that opens the debug-mode screen; it replaces the entry field once debug mode is on.
     */
    public View debugEntryOptions;

    /**
     * Adapter for the widget interval list that sets a typeface on each row. The row layout passed
     * in must contain a checked_text view, or setTypeface is called on null.
     */
    public class IntervalChoiceAdapter extends ArrayAdapter<String> {
        public IntervalChoiceAdapter(Activity context, int resource,
        String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView recycles convertView and binds the label text; only the font is
            // changed after that.
            View v = super.getView(position, convertView, parent);
            CheckedTextView text = v.findViewById(R.id.checked_text);
            text.setTypeface(AppResources.getTypeface(getContext(), 3));
            return v;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        settingsContainer = v.findViewById(R.id.settings_container);
        if (!DarkSkyApp.subscribed) {
            v.findViewById(R.id.settings_widget_divider).setVisibility(View.GONE);
            v.findViewById(R.id.settings_widget_title).setVisibility(View.GONE);
            v.findViewById(R.id.settings_manage_widgets).setVisibility(View.GONE);
            v.findViewById(R.id.settings_widget_update_interval).setVisibility(View.GONE);
            v.findViewById(R.id.settings_notifications_divider).setVisibility(View.GONE);
            v.findViewById(R.id.settings_notification_section_title).setVisibility(View.GONE);
            v.findViewById(R.id.settings_notifications_sound_pre_oreo).setVisibility(View.GONE);
            v.findViewById(R.id.settings_notifications_sound_oreo_plus).setVisibility(View.GONE);
            v.findViewById(R.id.settings_notifications_do_not_disturb).setVisibility(View.GONE);
            v.findViewById(R.id.settings_notifications).setVisibility(View.GONE);
        }
        ((Toolbar) v.findViewById(R.id.toolbar)).setNavigationOnClickListener(view -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        // unitIndex stays 0 for any system not matched below; for example "ca" gives 2, so
        // units[2] is shown. This order must match both the unitTypes array and
        // UnitConverter.UNIT_SYSTEMS, because the dialog stores UNIT_SYSTEMS[which].
        final String[] units = getResources().getStringArray(R.array.unitTypes);
        unitIndex = 0;
        switch (UnitConverter.currentSystem) {
            case "uk2":
                unitIndex = 1;
                break;
            case "ca":
                unitIndex = 2;
                break;
            case "si":
                unitIndex = 3;
                break;
        }
        final TextView unitValue = v.findViewById(R.id.settings_unit_value);
        unitValue.setText(units[unitIndex]);
        v.findViewById(R.id.settings_units).setOnClickListener(view -> {
            SingleChoiceDialog dialog = new SingleChoiceDialog(view.getContext());
            // On a pick, the new system is stored and a UnitsChangedEvent is posted for
            // subscribers. The label is then updated and the dialog closed.
            dialog.setSingleChoiceItems(getActivity(), units, unitIndex, (dialog1, which) -> {
                unitIndex = which;
                AppPrefs.setUnits(UnitConverter.UNIT_SYSTEMS[which]);
                EventBus.getDefault().post(new UnitsChangedEvent());
                unitValue.setText(units[which]);
                dialog1.dismiss();
            });
            dialog.setNegativeButton(android.R.string.cancel, (dialog12, which) -> dialog12.dismiss());
            dialog.setTitle(R.string.settings_units_dialog_title);
            dialog.show();
        });

        // API 29 and above uses a different themes array. The stored theme int indexes whichever
        // array is chosen, so each array needs an entry for every value that can be stored.
        final int appThemeArray = Build.VERSION.SDK_INT >= 29 ?
        R.array.app_themes_q : R.array.app_themes;
        final String[] appThemes = getResources().getStringArray(appThemeArray);
        // Read once per view creation, so the dialog preselects this value even after a pick. A
        // pick that changes the theme recreates the activity, which rebuilds this fragment.
        final int currentTheme = AppPrefs.getAppTheme();
        final TextView appThemeTextView = v.findViewById(R.id.settings_app_theme_value);
        appThemeTextView.setText(appThemes[currentTheme]);
        v.findViewById(R.id.settings_app_theme).setOnClickListener(view -> {
            SingleChoiceDialog dialog = new SingleChoiceDialog(view.getContext());
            dialog.setSingleChoiceItems(getActivity(), appThemes, currentTheme, (dialog1, which) -> {
                dialog1.dismiss();
                if (AppPrefs.getAppTheme() != which) {
                    // Only a known theme value is stored; the activity is recreated either way
                    for (int theme : AppPrefs.OPTION_INDEXES) {
                        if (theme == which) {
                            AppPrefs.putInt("AppTheme", which);
                            break;
                        }
                    }

                    // Recreating the activity applies the theme; getActivity is null if the
                    // fragment has already been detached.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.recreate();
                    }
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, (dialog12, which) -> dialog12.dismiss());
            dialog.setTitle(R.string.settings_app_theme_dialog_title);
            dialog.show();
        });

        final String[] maps = getResources().getStringArray(R.array.settings_maps);
        final TextView defaultMapValue = v.findViewById(R.id.settings_default_map_value);
        // The stored map index is used directly as an array index, so it must lie within
        // settings_maps.
        defaultMapValue.setText(maps[AppPrefs.getDefaultMap()]);
        v.findViewById(R.id.settings_default_map).setOnClickListener(view -> {
            SingleChoiceDialog dialog = new SingleChoiceDialog(view.getContext());
            dialog.setSingleChoiceItems(getActivity(), maps, AppPrefs.getDefaultMap(), (dialog13, which) -> {
                AppPrefs.putInt("default_map", which);
                // The label is read back from AppPrefs rather than from which, so it shows the
                // value that was stored.
                defaultMapValue.setText(maps[AppPrefs.getDefaultMap()]);
                dialog13.dismiss();
            });
            dialog.setNegativeButton(android.R.string.cancel, (dialog1, which) -> dialog1.dismiss());
            dialog.setTitle(R.string.settings_maps_dialog_title);
            dialog.show();
        });

        doNotDisturbValue = v.findViewById(R.id.settings_notifications_do_not_disturb_value);
        // Fills the label now. Later edits made on the do-not-disturb screen arrive through
        // onSharedPreferenceChanged while this fragment is resumed.
        updateDoNotDisturbText();
        v.findViewById(R.id.settings_notifications_do_not_disturb).setOnClickListener(view ->
        AppResources.showFragment(
            getActivity(),
            new DoNotDisturbFragment(),
            "DoNotDisturbSettingFragment",
            false,
            false,
            24
        ));
        // The host activity is cast to its main activity type before navigating, so this row works
        // only in that activity.
        v.findViewById(R.id.settings_notifications).setOnClickListener(view -> {
            if (getActivity() != null) {
                ((DarkSky)getActivity()).navigateTo(2);
            }
        });

        v.findViewById(R.id.settings_manage_widgets).setOnClickListener(view -> {
            AppResources.showFragment(
                getActivity(),
                new WidgetManagerFragment(),
                "WidgetManagerFragment",
                false,
                false,
                24
            );
        });

        // The interval is stored in milliseconds and defaults to one hour. Values under 30 minutes
        // are shown as 30 minutes. Exact matches map to list positions, and anything else falls
        // back to position 2: a stored 7,200,000 ms (two hours) is labelled as one hour. Only the
        // label is affected here; the stored value is not rewritten.
        SharedPreferences sp = AppPrefs.prefs;
        long interval = sp.getLong("WidgetUpdateInterval", 1000L * 60 * 60);
        if (interval < (1000L * 60 * 30)) {
            interval = 1000L * 60 * 30;
        }
        int intervalIndex;
        if (interval == 1000L * 60 * 30) {
            intervalIndex = 0;
        } else if (interval == 1000L * 60 * 45) {
            intervalIndex = 1;
        } else if (interval == 1000L * 60 * 60) {
            intervalIndex = 2;
        } else if (interval == 1000L * 60 * 60 * 3) {
            intervalIndex = 3;
        } else {
            intervalIndex = 2;
        }

        widgetIntervals = getResources().getStringArray(R.array.widget_update_intervals);
        widgetIntervalValue = v.findViewById(R.id.settings_widget_update_interval_value);
        // The view's tag holds the checked position as an Integer, so the dialog can preselect it
        // and each pick can update it.
        widgetIntervalValue.setTag(intervalIndex);
        widgetIntervalValue.setText(getString(R.string.widget_update_interval,
        widgetIntervals[intervalIndex]));
        v.findViewById(R.id.settings_widget_update_interval).setOnClickListener(view -> {
            // Guards against clicks that arrive while the fragment is detached or its view is
            // gone.
            if (getActivity() == null || getView() == null) {
                return;
            }

            final IntervalChoiceAdapter adapter = new IntervalChoiceAdapter(
                getActivity(), R.layout.custom_single_choice_dialog_item, widgetIntervals);
            View dialogBody = getLayoutInflater().inflate(R.layout.dialog_with_subtitle, null);
            AlertBuilder builder = new AlertBuilder(getActivity());
            builder.setTitle(R.string.widget_update_interval_title);
            builder.setView(dialogBody);
            // The dialog is created before the list is wired, so the item-click lambda can capture
            // intervalDialog and dismiss it.
            AlertDialog intervalDialog = builder.create();

            TextView subtitle = dialogBody.findViewById(R.id.subtitle);
            subtitle.setText(R.string.widget_update_interval_subtitle);

            ListView itemsList = dialogBody.findViewById(R.id.items);
            itemsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            itemsList.setAdapter(adapter);
            itemsList.setItemChecked((Integer)widgetIntervalValue.getTag(), true);
            itemsList.setOnItemClickListener((parent, view1, position, id) -> {
                // The field is null after onDestroyView; in that case the preference is still
                // saved below.
                if (widgetIntervalValue != null) {
                    widgetIntervalValue.setTag(position);
                    widgetIntervalValue.setText(getString(R.string.widget_update_interval,
                    widgetIntervals[position]));
                }

                long newInterval;
                // Maps a position to milliseconds: 0 gives 1,800,000, 1 gives 2,700,000, 2 gives
                // 3,600,000 and 3 gives 10,800,000. The default label shares case 2, so any other
                // position stores one hour, mirroring the read-side fallback above.
                switch (position) {
                    case 0:
                        newInterval = 1000L * 60 * 30;
                        break;
                    case 1:
                        newInterval = 1000L * 60 * 45;
                        break;
                    default:
                    case 2:
                        newInterval = 1000L * 60 * 60;
                        break;
                    case 3:
                        newInterval = 1000L * 60 * 60 * 3;
                        break;
                }
                AppPrefs.setWidgetUpdateInterval(newInterval);

                // The application context is taken on the main thread before the work is handed
                // off, so the background task does not call getActivity.
                final Context appContext = getActivity().getApplicationContext();
                // scheduleIfWidgetsExist runs on the background executor, off the main thread.
                AppResources.backgroundExecutor().execute(() ->
                PeriodicWidgetJobService.scheduleIfWidgetsExist(appContext));
                intervalDialog.dismiss();
            });
            intervalDialog.show();
        });
        if (DarkSkyApp.subscribed) {
            SwitchCompat sound = v.findViewById(R.id.settings_notifications_sound_pre_oreo);
            LinearLayout soundOreo = v.findViewById(R.id.settings_notifications_sound_oreo_plus);

            // On Android 8.0 and above, the row opens the system's per-app notification settings.
            // Below that, an in-app switch bound to MuteNotification is shown instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                soundOreo.setVisibility(View.VISIBLE);
                soundOreo.setOnClickListener(view -> {
                    if (getActivity() != null) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(
                                getActivity(),
                                R.string.notification_settings_activity_not_found,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                });
                sound.setVisibility(View.GONE);
            } else {
                soundOreo.setVisibility(View.GONE);
                // The switch shows sound on, so its checked state is the inverse of
                // MuteNotification and is stored inverted.
                sound.setChecked(!AppPrefs.isMuteNotification());
                sound.setOnCheckedChangeListener((buttonView, isChecked) ->
                AppPrefs.putBoolean("MuteNotification", !isChecked));
            }
        }

        if (DarkSkyApp.subscribed) {
            DarkSkyTextView subscriptionDateValue = v.findViewById(R.id.settings_subscription_date);
            // subscriptionTime is treated as epoch milliseconds and formatted as a short date in
            // the default locale.
            DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            Date date = new Date(DarkSkyApp.subscriptionTime);
            String dateString = format.format(date);
            subscriptionDateValue.setText(getResources().getString(R.string.settings_manage_subscription_description, dateString));

            View subscriptionButton = v.findViewById(R.id.settings_subscription);
            subscriptionButton.setOnClickListener(view -> {
                String url = "https://play.google.com/store/account/subscriptions";
                AppResources.openUrl(getActivity(), url);
            });
            subscriptionButton.setVisibility(View.VISIBLE);

            v.findViewById(R.id.settings_subscription_title).setVisibility(View.VISIBLE);
            v.findViewById(R.id.settings_subscription_divider).setVisibility(View.VISIBLE);
        }

        v.findViewById(R.id.settings_privacy).setOnClickListener(view -> {
            String url = "https://forecast.example/privacy";
            AppResources.openUrl(getActivity(), url);
        });
        v.findViewById(R.id.settings_terms).setOnClickListener(view -> {
            String url = "https://forecast.example/tos_android";
            AppResources.openUrl(getActivity(), url);
        });
        v.findViewById(R.id.settings_support).setOnClickListener(view -> {
            AppResources.showFragment(
                getActivity(),
                new SupportFragment(),
                "SupportFragment",
                false,
                false,
                24
            );
        });

        View attribution = v.findViewById(R.id.settings_attribution);
        attribution.setOnClickListener(view -> {
            String url = "https://forecast.example/attribution";
            AppResources.openUrl(getActivity(), url);
        });
        if (!DarkSkyApp.subscribed) {
            // For non-subscribers, a long press on the attribution row shows a toast and consumes
            // the press.
            attribution.setOnLongClickListener(view -> {
                if (getContext() != null) {
                    Toast.makeText(
                        getContext(),
                        R.string.settings_debug_info_sent,
                        Toast.LENGTH_LONG
                    ).show();
                }
                return true;
            });
        }

        View rateMeView = v.findViewById(R.id.settings_rate_me);
        // The rate row is shown only to subscribers. A tap also stores the tap time in epoch
        // milliseconds under LastRateTime.
        if (DarkSkyApp.subscribed) {
            rateMeView.setOnClickListener(view -> {
                String url = "market://details?id=YOUR_APP_ID";
                AppResources.openUrl(getActivity(), url);
                AppPrefs.putLong("LastRateTime", System.currentTimeMillis());
            });
        } else {
            rateMeView.setVisibility(View.GONE);
        }

        TextView versionValue = v.findViewById(R.id.settings_version_value);
        String versionString = "3.3.1 (292)";
        versionValue.setText(versionString);
        // A long press copies the version text to the clipboard. It returns true even when
        // detached, so the press is always consumed.
        v.findViewById(R.id.settings_version).setOnLongClickListener(view -> {
            if (getActivity() != null) {
                ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(
                        getString(R.string.settings_version),
                        versionString)
                    );
                    Toast.makeText(getContext(), R.string.copied_version, Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        });

        TextView idValue = v.findViewById(R.id.settings_debug_id_value);
        idValue.setText(AppPrefs.getDebugId(getContext()));
        View debugIdButton = v.findViewById(R.id.settings_debug_id);
        // The tag keeps the shown debug id, so the long-press handler reads it from the view
        // rather than from a field.
        debugIdButton.setTag(idValue.getText());
        debugIdButton.setOnLongClickListener(view -> {
            if (getActivity() != null) {
                ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    CharSequence debugId = (CharSequence) view.getTag();
                    Object[] debugInfo = {debugId, AppPrefs.getFcmToken(getContext())};
                    ClipData clipData = ClipData.newPlainText(getString(R.string.settings_debug_id),
                    debugId);
                    clipboard.setPrimaryClip(clipData);
                    Toast.makeText(getContext(), R.string.copied_debug_id, Toast.LENGTH_SHORT)
                    .show();
                }
                return true;
            }
            // When detached, the handler returns false so the long press is not consumed.
            return false;
        });

        debugModeContainer = v.findViewById(R.id.debug_mode_container);

        // Accent tint handed to DebugEntryWatcher together with this fragment.
        final ColorStateList accentColorList =
        ColorStateList.valueOf(ContextCompat.getColor(v.getContext(), R.color
        .accent));
        debugEntryInput = debugModeContainer.findViewById(R.id.debug_entry_edit_text);
        debugEntryInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Only the Done action is handled. Other actions return false so the editor's default
            // handling runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (debugEntryInput != null && getActivity() instanceof DarkSky) {
                    String contents = debugEntryInput.getText().toString();
                    if (!DebugSettings.instance.isEncryptedValueValid(contents)) {
                        // Tint the field red and shake it on a wrong entry
                        int color = Color.RED;
                        ColorStateList colorList = ColorStateList.valueOf(color);
                        ViewCompat.setBackgroundTintList(debugEntryInput, colorList);
                        // xBy(10f) with CycleInterpolator(7) moves the field back and forth over
                        // seven cycles. It ends where it started, because the interpolated value
                        // returns to zero.
                        debugEntryInput.animate()
                        .xBy(10f)
                        .setInterpolator(new CycleInterpolator(7))
                        .start();
                    } else {
                        // A valid entry hides the keyboard, clears the field and hides the entry
                        // area. It then turns debug mode on and posts a Sentinel, so
                        // onDebugModeEnabledStateChanged shows the options row.
                        InputMethodManager manager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (manager != null) {
                            manager.hideSoftInputFromWindow(debugEntryInput.getWindowToken(), 0);
                        }

                        AppResources.hideKeyboard(getActivity());
                        debugEntryInput.getText().clear();
                        debugModeContainer.setVisibility(View.GONE);
                        // The flag must be set before the Sentinel is posted, because the handler
                        // reads it.
                        DarkSkyApp.getDebugSettings().debugMode = true;
                        EventBus.getDefault().post(new Sentinel());
                    }
                }

                return true;
            }

            return false;
        });

        debugEntryInput.addTextChangedListener(new DebugEntryWatcher(this, accentColorList));

        debugEntryOptions = debugModeContainer.findViewById(R.id.debug_entry_options);
        debugEntryOptions.setOnClickListener(view -> {
            AppResources.showFragment(
                getActivity(),
                new DebugModeFragment(),
                "DebugModeFragment",
                false,
                false,
                24
            );
        });
        // Applies the current debug-mode state right away, since EventBus registration happens
        // only in onResume.
        onDebugModeEnabledStateChanged(new Sentinel());

        MultiClickTextView settingsHeader = v.findViewById(R.id.settings_header_text);
        // A multi-click on the header reveals the entry field when debug mode is off. The scroll
        // is posted so it runs after the newly visible views are laid out.
        settingsHeader.setOnMultiClickListener(() -> {
            if (!DarkSkyApp.getDebugSettings().debugMode && getActivity() != null) {
                debugEntryInput.setVisibility(View.VISIBLE);
                debugEntryOptions.setVisibility(View.GONE);
                debugModeContainer.setVisibility(View.VISIBLE);

                settingsContainer.post(() -> {
                    if (settingsContainer != null) {
                        // Assumes the settings container's direct parent is a ScrollView; the cast
                        // fails otherwise.
                        ScrollView scrollView = (ScrollView) settingsContainer.getParent();
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // new Handler() binds to the calling thread's looper, the main thread here.
            // resetStatusBar runs 100 ms later on API 23 and above.
            new Handler().postDelayed(() -> AppResources.resetStatusBar(getActivity()), 100L);
        }
        return v;
    }

    /**
     * Delivered on the main thread and also called directly from onCreateView. The null check
     * covers events arriving after onDestroyView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDebugModeEnabledStateChanged(Sentinel sentinel) {
        if (debugModeContainer != null) {
            if (DarkSkyApp.getDebugSettings().debugMode) {
                debugEntryInput.setVisibility(View.GONE);
                debugEntryOptions.setVisibility(View.VISIBLE);
                debugModeContainer.setVisibility(View.VISIBLE);
            } else {
                debugModeContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view fields lets the callbacks and listeners that check for null skip their
        // updates once the view is gone.
        doNotDisturbValue = null;
        widgetIntervalValue = null;
        settingsContainer = null;
        debugModeContainer = null;
        debugEntryInput = null;
        debugEntryOptions = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume. EventBus throws if the same
        // subscriber registers twice, so the two must stay symmetric.
        AppPrefs.prefs.unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPrefs.prefs.registerOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Preference writes can happen while no view exists; labels are refreshed only while
        // attached.
        if (!isAdded() || getView() == null) {
            return;
        }

        switch (key) {
            case "DoNotDisturb":
            case "DoNotDisturbStart":
            case "DoNotDisturbEnd":
                updateDoNotDisturbText();
                break;
        }
    }

    /**
     * Shows "off", or a start-to-end range built from the stored start and end times. Nothing
     * happens if the label field is null.
     */
    public final void updateDoNotDisturbText() {
        if (doNotDisturbValue != null) {
            String result;
            // For example, a start of 2230 gives formatTime(22, 30), and an end of 700 gives
            // formatTime(7, 0).
            int start = AppPrefs.getDoNotDisturbStart();
            int end = AppPrefs.getDoNotDisturbEnd();
            if (AppPrefs.isDoNotDisturb()) {
                // Times are stored as hhmm
                String startTime = AppResources.formatTime(start / 100, start % 100);
                String endTime = AppResources.formatTime(end / 100, end % 100);
                result = getString(R.string.settings_do_not_disturb_between, startTime, endTime);
            } else {
                result = getString(R.string.settings_off);
            }
            doNotDisturbValue.setText(result);
        }
    }

}
