/*
 * Builds the notification settings screen: onCreateView fills the checkboxes, time buttons and
 * spinners from Settings, and each change is written back through Settings. Boolean toggles go
 * through setBooleanPref, which saves only for subscribed users who have granted location
 * permission; otherwise it changes the box back. While the fragment is resumed it listens for
 * stored preference changes, so a new daily summary or quiet-hours time refreshes that button and
 * turns its feature on. Custom notifications appear as rows inserted into the content layout
 * before the add-new button, and deleting one offers an undo snackbar. Changing the sticky
 * notification format re-sends the sticky notification, fetching a forecast when the activity has
 * no usable one.
 */
package net.bravidex.darksky.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import net.bravidex.darksky.MainActivity;
import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;
import net.bravidex.darksky.data.CustomNotification;
import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.util.ServiceActions;
import net.bravidex.darksky.tasks.GetForecastTask;
import net.bravidex.darksky.ui.TimeButton;
import net.bravidex.darksky.util.Analytics;
import net.bravidex.darksky.util.DLog;
import net.bravidex.darksky.util.Notifications;

public class NotificationSettingFragment extends Fragment
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String TAG = "NotificationSettings";

	/**
	 * Position in content of the add-new button, where custom rows are inserted; it stays 0 unless
	 * the user is subscribed and has at least one custom notification.
	 */
	private int customNotificationsIndex;

	private CheckBox stickySwitch;
	private CheckBox muteSwitch;

	private TimeButton dailySummaryTime;
	private TimeButton doNotDisturbStart;
	private TimeButton doNotDisturbEnd;
	private CheckBox dailySwitch;
	private CheckBox doNotDisturbSwitch;

	private LinearLayout content;

	/**
	 * Minimum height given to the undo snackbar text; it is read only on the subscribed path, so
	 * it is 0 otherwise.
	 */
	private int tabLayoutHeightPx;

	/**
	 * The latest undo snackbar, kept so onDestroyView can dismiss it.
	 */
	private Snackbar snackbar;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DLog.d(TAG, "onCreateView");

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_alert_settings, container, false);

		content = (LinearLayout) rootView.findViewById(R.id.alertsContent);

		// Non-subscribers see the premium prompt and a faded settings list, and their custom
		// notifications are not listed.
		if (!DarkSkyApp.subscribed) {
			View nag = rootView.findViewById(R.id.tryAlertDetails);
			nag.setVisibility(View.VISIBLE);
			nag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Analytics.trackEvent("PremiumDetails", "FromAlerts");

					if (getActivity() != null) {
						((MainActivity) getActivity()).goToPremiumDetails();
					}
				}
			});

			content.setAlpha(0.3f);
		} else {
			ArrayList<CustomNotification> customNotifications = Settings.getCustomNotifications();
			if (customNotifications.size() > 0) {
				// Finds the add-new button so inserted rows land just before it; if the button is
				// not found, the index keeps its previous value.
				for (int i = 0; i < content.getChildCount(); i++) {
					if (content.getChildAt(i).getId() == R.id.alertAddNewButton) {
						customNotificationsIndex = i;
						break;
					}
				}

				// Each row is inserted at the same index, which pushes the button and earlier rows
				// down, so rows appear in reverse list order: with the button at 4, the first row
				// goes to 4, then the second also goes to 4, leaving the first at 5 and the button
				// at 6.
				for (CustomNotification notification : customNotifications) {
					addCustomNotification(notification);
				}
			}

			tabLayoutHeightPx = getResources().getDimensionPixelSize(R.dimen.tab_layout_height);
		}

		// The hourly and severe boxes are locals because only their own listeners use them; the
		// other boxes are fields so later callbacks or onDestroyView can reach them.
		final CheckBox hourlySwitch = (CheckBox) rootView.findViewById(R.id.alertNextHourSwitch);

		dailySwitch = (CheckBox) rootView.findViewById(R.id.alertDailySwitch);

		final CheckBox severeSwitch = (CheckBox) rootView.findViewById(R.id.alertSevereSwitch);
		doNotDisturbSwitch = (CheckBox) rootView.findViewById(R.id.alertDisturbSwitch);

		stickySwitch = (CheckBox) rootView.findViewById(R.id.alertStickySwitch);
		muteSwitch = (CheckBox) rootView.findViewById(R.id.alertSoundSwitch);

		dailySummaryTime = (TimeButton) rootView.findViewById(R.id.alertDailyTime);
		dailySummaryTime.setFragmentManager(getChildFragmentManager());
		dailySummaryTime.setPreference("DailySummaryTime", Settings.getDailySummaryTime());

		doNotDisturbStart = (TimeButton) rootView.findViewById(R.id.alertDisturbTimeStart);
		doNotDisturbStart.setFragmentManager(getChildFragmentManager());
		// The button reads the stored time; 2300 and 700 are the defaults until one is stored, in
		// the same HHMM form as the other times.
		doNotDisturbStart.setPreference("DoNotDisturbStart", 2300);

		doNotDisturbEnd = (TimeButton) rootView.findViewById(R.id.alertDisturbTimeEnd);
		doNotDisturbEnd.setFragmentManager(getChildFragmentManager());
		doNotDisturbEnd.setPreference("DoNotDisturbEnd", 700);

		// Checked states are set before any listener is attached, so loading stored values does
		// not run setBooleanPref.
		hourlySwitch.setChecked(Settings.getNextHourAlerts());
		dailySwitch.setChecked(Settings.getDailySummary());
		severeSwitch.setChecked(Settings.getGovernmentAlerts());
		doNotDisturbSwitch.setChecked(Settings.getDoNotDisturb());

		stickySwitch.setChecked(Settings.getStickyNotification());
		muteSwitch.setChecked(Settings.getMute());

		stickySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// setBooleanPref runs first and may change the box back, but b still holds the
				// state the user asked for, and the checks below use it.
				setBooleanPref(compoundButton, "StickyNotification", b);

				if (getContext() != null) {
					// Without premium, or when disabled, stop the sticky updates and remove the notification
					if (!DarkSkyApp.subscribed || !b) {
						ServiceActions.action(getContext(), "initialize:sticky");
						Notifications.cancelSticky(getContext());
					}
				}
			}
		});

		muteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				setBooleanPref(compoundButton, "MuteNotification", b);
			}
		});

		hourlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				setBooleanPref(compoundButton, "NextHourAlerts", b);
			}
		});


		dailySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				setBooleanPref(compoundButton, "DailySummary", b);
			}
		});


		severeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				setBooleanPref(compoundButton, "GovernmentAlerts", b);
			}
		});


		doNotDisturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				setBooleanPref(compoundButton, "DoNotDisturb", b);
			}
		});

		final Spinner thresholdSpinner = (Spinner) rootView.findViewById(R.id.alertThresholdSpinner);

		ArrayAdapter<CharSequence> dataAdapter = ArrayAdapter.createFromResource(
			getContext(),
			R.array.next_hour_thresholds,
			R.layout.precip_spinner_item);

		dataAdapter.setDropDownViewResource(R.layout.ds_simple_spinner_dropdown_item);
		thresholdSpinner.setAdapter(dataAdapter);

		// Set current selection based on db value
		thresholdSpinner.setSelection(Settings.getNextHourThreshold() - 1);

		thresholdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Writes on every selection, including a callback for the position set above,
				// which stores the same value again.
				Settings.setNextHourThreshold(pos + 1);
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});

		final Spinner stickyNotificationFormatSpinner = (Spinner) rootView.findViewById(R.id.pref_temp_in_status_bar_format);

		ArrayAdapter<CharSequence> stickyNotificationFormatAdapter = ArrayAdapter.createFromResource(
			getContext(),
			R.array.sticky_notification_formats,
			R.layout.precip_spinner_item);

		stickyNotificationFormatAdapter.setDropDownViewResource(R.layout.ds_simple_spinner_dropdown_item);
		stickyNotificationFormatSpinner.setAdapter(stickyNotificationFormatAdapter);

		// Set current selection based on db value
		stickyNotificationFormatSpinner.setSelection(Settings.getStickyNotificationFormat());

		stickyNotificationFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (getActivity() != null) {
					// Skips saving and re-sending when the reported position is already the stored
					// one, as when the spinner reports its initial selection.
					if (Settings.getStickyNotificationFormat() != pos) {
						Settings.setStickNotificationFormat(pos);
						// The notification is re-sent only when the sticky notification is turned
						// on in Settings.
						if (Settings.getStickyNotification()) {
							updateStickyNotification((MainActivity) getActivity());
						}
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Non-subscribers can see both spinners but cannot change them.
		if (!DarkSkyApp.subscribed) {
			thresholdSpinner.setEnabled(false);
			stickyNotificationFormatSpinner.setEnabled(false);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered only while resumed and removed in onPause, so preference changes made while
		// paused do not update this screen.
		Settings.prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		Settings.prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The views are gone, so their references are dropped; later callbacks, such as the
		// delayed snackbar, check content for null.
		content = null;
		dailySummaryTime = null;
		doNotDisturbStart = null;
		doNotDisturbEnd = null;
		dailySwitch = null;
		doNotDisturbSwitch = null;
		stickySwitch = null;
		muteSwitch = null;

		if (snackbar != null) {
			snackbar.dismiss();
		}

		snackbar = null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A change can arrive when the fragment is not attached or its view is gone, and then the
		// fields used below may be null.
		if (!isAdded() || getView() == null) return;

		DLog.d(TAG, "onSharedPreferenceChanged: " + key);

		// The keys match those given to the TimeButtons in onCreateView, and any other key is
		// ignored; choosing a time also turns on the feature it belongs to.
		switch (key) {
			case "DailySummaryTime":
				dailySummaryTime.setTime(Settings.getDailySummaryTime());

				if (!Settings.getDailySummary()) {
					// setChecked fires the switch listener, which runs setBooleanPref, and the
					// next line then saves the state the switch ended up in.
					dailySwitch.setChecked(true);
					Settings.setDailySummary(dailySwitch.isChecked());
				}
				break;

			case "DoNotDisturbStart":
				doNotDisturbStart.setTime(Settings.getDoNotDisturbStart());

				if (!Settings.getDoNotDisturb()) {
					// As in the daily case, turning the switch on goes through setBooleanPref,
					// which may turn it back off, and the saved value is the state the switch
					// holds afterwards.
					doNotDisturbSwitch.setChecked(true);
					Settings.setDoNotDisturb(doNotDisturbSwitch.isChecked());
				}
				break;

			case "DoNotDisturbEnd":
				doNotDisturbEnd.setTime(Settings.getDoNotDisturbEnd());

				if (!Settings.getDoNotDisturb()) {
					doNotDisturbSwitch.setChecked(true);
					Settings.setDoNotDisturb(doNotDisturbSwitch.isChecked());
				}
				break;
		}
	}

	/**
	 * @param v switch that was set
	 * @param key db key to store in
	 * @param value value to set
	 */
	public void setBooleanPref(CompoundButton v, String key, boolean value) {
		// Does nothing when detached, because the permission check needs the MainActivity.
		if (getActivity() != null) {
			if (DarkSkyApp.subscribed) {
				// Saving needs location permission as well as a subscription; without permission
				// the box is set to the opposite of the requested state and a dialog explains why.
				if (((MainActivity) getActivity()).locationPermission.checkGranted()) {
					Settings.saveBoolean(key, value);
					// When this is called from the box's own listener, the box already shows
					// value, so this line changes nothing there.
					v.setChecked(value);
				} else {
					v.setChecked(!value);

					// Failed to set boolean so warn user location doesn't work...

					final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
					alertDialog.setTitle(getString(R.string.notification_location_disabled_title));
					alertDialog.setMessage(getString(R.string.notification_location_disabled_message));

					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					alertDialog.show();
				}
			} else {
				// For non-subscribers the box always ends up cleared.
				v.setChecked(false);
				showAlertsPremiumDetails();
			}
		}
	}

	public static void showAlertsPremiumDetails() {
	}

	private void addCustomNotification(CustomNotification customNotification) {
		// Each row carries its CustomNotification as the view tag, which removeCustomNotification
		// and the undo action read back.
		View customAlert = LayoutInflater.from(getContext()).inflate(R.layout.custom_list_item, content, false);
		customAlert.setTag(customNotification);

		TextView output = (TextView) customAlert.findViewById(R.id.txt_data);
		output.setText(customNotification.description(getContext()));

		View deleteIcon = customAlert.findViewById(R.id.delete_icon);
		deleteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The icon's parent is taken to be the row view, whose tag holds the notification.
				removeCustomNotification((View) view.getParent());
			}
		});

		content.addView(customAlert, customNotificationsIndex);
	}

	private void removeCustomNotification(View customItem) {
		// The stored entry is removed at once, before the snackbar appears; undo adds it back.
		Settings.removeCustomNotification((CustomNotification) customItem.getTag());

		int idx = -1;

		// The search starts at the insertion index because rows are only placed from there on.
		for (int i = customNotificationsIndex; i < content.getChildCount(); i++) {
			if (customItem == content.getChildAt(i)) {
				idx = i;
				content.removeViewAt(i);
				break;
			}
		}

		final View finalCustomItem = customItem;
		// Undo puts the row back at its old position, or at the insertion index if it was not
		// found or sat at the start: with the index at 4, idx 5 gives 5 and idx -1 gives 4.
		final int finalIdx = idx > customNotificationsIndex ? idx : customNotificationsIndex;

		// The snackbar is shown 250 ms later, and the null check covers a view destroyed during
		// that delay.
		content.postDelayed(new Runnable() {
			public void run() {
				if (content == null) return;

				snackbar = Snackbar.make(
					content,
					R.string.deleted,
					Snackbar.LENGTH_LONG)
					.setAction(R.string.undo, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Settings.addCustomNotification((CustomNotification) finalCustomItem.getTag());

							if (content != null) {
								// The stored entry comes back even when the view is gone; only
								// putting the row back depends on content.
								content.addView(finalCustomItem, finalIdx);
							}
						}
					});

				// Fix min height of snackbar to match tablayout height
				TextView text = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
				// The text view is looked up by the Material library's id and may be absent, in
				// which case the sizing is skipped.
				if (text != null) {
					text.setMinimumHeight(tabLayoutHeightPx);

					// Vertical align text
					text.setGravity(Gravity.CENTER_VERTICAL);
				}

				snackbar.show();
			}
		}, 250);
	}

	private void updateStickyNotification(MainActivity activity) {
		// Uses the activity's forecast only when location is tracked live and that forecast exists
		// and is valid; otherwise it fetches current conditions for the last saved coordinates.
		if (activity.locationTracker == null || activity.locationTracker.fixedLocation ||
			activity.currentForecast == null || !activity.currentForecast.isValid()) {
			// The result arrives asynchronously, and a null or invalid forecast sends nothing.
			new GetForecastTask(Settings.getLastLatitude(), Settings.getLastLongitude(),
								"current") {
				@Override
				protected void onPostExecute(Forecast forecast) {
					super.onPostExecute(forecast);

					if (forecast != null && forecast.isValid()) {
						long time = System.currentTimeMillis();
						// The temperature for now is rounded to the nearest whole number, so 21.5
						// becomes 22 and 21.4 becomes 21, and the same value feeds the daily
						// report text.
						int temp = (int) Math.round(forecast.temperatureAtTime(time));

						Notifications.sendStickyNotification(
							activity,
							forecast,
							true,
							temp,
							forecast.dailyReport(temp));
					}
				}
			}.execute();
		} else {
			long time = System.currentTimeMillis();
			int temp = (int) Math.round(activity.currentForecast.temperatureAtTime(time));
			Notifications.sendStickyNotification(
				getContext(),
				activity.currentForecast,
				true,
				temp,
				activity.currentForecast.dailyReport(temp));
		}
	}
}
