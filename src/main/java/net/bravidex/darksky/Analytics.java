package net.bravidex.darksky;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {
	private static final String TAG = "Analytics";
	public static Tracker analyticsTracker;

	/**
	 * Initialize analytics.  Currently, only requirement is a Context object
	 * from which to access the Google Analytics service
	 * @param context Any context used by the application
	 */
	public static void initialize(Context context) {
		// Obtain the shared Tracker instance
		if(analyticsTracker == null) {
			analyticsTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
			if(analyticsTracker == null)
				Log.e(TAG, "can't get analytics tracker!");
		}
	}

	/**
	 * Update name of current screen we are viewing
	 * @param screenName Current screen name
	 */
	public static void setScreen(String screenName) {
		if(enabled()) {
			// Analytics failures are logged and swallowed so tracking never breaks the calling
			// screen.
			try {
				analyticsTracker.setScreenName(screenName);
				analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
			catch(Exception e) {
				Log.e(TAG, "error setting screen=" + screenName);
			}
		}
	}

	/**
	 * Track an event
	 * @param category Category of the event
	 * @param action Action of the event
	 */
	public static void trackEvent(String category, String action) {
		if(enabled()) {
			try {
				analyticsTracker.send(new HitBuilders.EventBuilder()
						.setCategory(category)
						.setAction(action)
						.build());
			}
			catch(Exception e) {
				Log.e(TAG, "error sending event key=" + category + " action=" + action);
			}
		}
	}

	/**
	 * Track an event with a value
	 * @param category Category of the event
	 * @param action Action of the event
	 * @param value Value of the event
	 */
	public static void trackEvent(String category, String action, int value) {
		if(enabled()) {
			try {
				// The label repeats the value as a time bucket, so this overload assumes the value
				// is a count of days.
				analyticsTracker.send(new HitBuilders.EventBuilder()
						.setCategory(category)
						.setAction(action)
						.setValue(value)
						.setLabel(timeLabel(value))
						.build());
			}
			catch(Exception e) {
				Log.e(TAG, "error sending event key=" + category + " action=" + action + " value=" + value);
			}
		}
	}

	/**
	 * Track an event with a time (in days)
	 * @param event Event to track
	 * @param endInDays Number of days
	 */
	public static void trackTimeEvent(String event, int endInDays) {
		// The bucket label is sent as the action, so events with nearby day counts group under one
		// action.
		trackEvent(event, timeLabel(endInDays));
	}

	/**
	 * Convert number of days into bucket
	 * @param dayNum Number of days
	 * @return Time bucket label
	 */
	private static String timeLabel(int dayNum) {
		// Buckets: under 14 days gives "day00".."day13"; 14..90 days gives weeks, e.g. 20 days
		// gives "week02"; 91 days and up gives months by 30, e.g. 100 gives "month03".
		if(dayNum < 14) return String.format("day%02d", dayNum);
		else {
			int weeks = dayNum / 7;
			if(weeks < 13) return String.format("week%02d", weeks);
			else {
				int months = dayNum / 30;
				return String.format("month%02d", months);
			}
		}
	}

	/**
	 * Check if we should track analytics or not.
	 * @return Straight up if we can track analytics or not.
	 */
	private static boolean enabled() {
		// Both the tracker and Settings must be ready, so calls made before initialize() or before
		// Settings loads are silently dropped rather than failing.
		if(analyticsTracker != null && Settings.isInitialized() && !Settings.getDisableAnalytics())
			return true;
		else return false;
	}
}
