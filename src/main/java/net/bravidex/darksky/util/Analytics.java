/*
 * Sends usage data to Google Analytics and mirrors screens and events into the Crashlytics log
 * through one shared static tracker. initialize must run first. Every send checks enabled(), which
 * requires a tracker, initialized Settings and analytics not turned off by the user. Each send
 * catches any exception and only logs it, so tracking failures never reach callers. Day counts are
 * grouped into labels by timeLabel.
 */
package net.bravidex.darksky.util;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;
import net.bravidex.darksky.data.Settings;

public class Analytics {
    private static final String TAG = "Analytics";
    /**
     * Null until initialize succeeds, and shared by every static method.
     */
    public static Tracker analyticsTracker;

    public static void initialize(Context context){
        // Once a tracker exists, later calls do nothing; if newTracker returns null, the next call
        // tries again.
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            analyticsTracker = analytics.newTracker(R.xml.global_tracker);
            if (analyticsTracker == null) {
                DLog.e(TAG, "can't get analytics tracker!");
            }
        }
    }

    public static void setScreen(String screenName) {
        if (enabled()){
            try {
                analyticsTracker.setScreenName(screenName);
                analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
                // The Crashlytics breadcrumb gives crash reports the screen sequence.
                Crashlytics.log(screenName);
            } catch (Exception e){
                DLog.e(TAG, "error setting screen=" + screenName);
            }
        }
    }

    public static void trackEvent(String category, String action){
        if (enabled()){
            try {
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
                Crashlytics.log(category + ":" + action);
            } catch (Exception e){
                DLog.e(TAG, "error sending event key=" + category + " action=" + action);
            }
        }
    }

    public static void trackEvent(String category, String action, String label){
        if (enabled()){
            try {
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).
                        setLabel(label).build());
                // The label is sent to Analytics but left out of the Crashlytics breadcrumb.
                Crashlytics.log(category + ":" + action);
            } catch (Exception e){
                DLog.e(TAG, "error sending event key=" + category + " action=" + action + " label=" + label);
            }
        }
    }

    public static void trackUser(boolean premium, int daysUsed){

        // Each event goes out only when the matching Settings check allows it. daysUsed resolves
        // to the int overload, which also labels the event with its time bucket.
        if (Settings.checkAnalyticsDaily())
            Analytics.trackEvent("PremiumDaily", premium ? "True" : "False", daysUsed);
        if (Settings.checkAnalyticsMonthly())
            Analytics.trackEvent("PremiumMonthly", premium ? "True" : "False", daysUsed);

    }

    /**
     * Sends the number as the event value, and its timeLabel bucket as the label. Unlike the other
     * overloads, it writes no Crashlytics breadcrumb.
     */
    public static void trackEvent(String category, String action, int value){
        if (enabled()){
            try {
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setValue(value).
                        setLabel(timeLabel(value)).build());
            } catch (Exception e){
                DLog.e(TAG, "error sending event key=" + category + " action=" + action + " value=" + value);
            }
        }
    }

    /**
     * Here the bucket becomes the action and no numeric value is sent.
     */
    public static void trackTimeEvent(String category, int value){
        Analytics.trackEvent(category, timeLabel(value));
    }

    /**
     * Days under 14 keep their count, then whole weeks up to 12, then 30-day months: 9 gives
     * "day09", 90 gives 12 weeks, "week12", and 95 gives 13 weeks and so falls to "month03".
     * Locale.US keeps the digits ASCII.
     */
    private static String timeLabel(int value){
        int days = value;
        if (days < 14){
            return String.format(Locale.US, "day%02d", days);
        }

        int weeks = days / 7;
        if (weeks < 13){
            return String.format(Locale.US, "week%02d", weeks);
        }

        int months = days / 30;
        return String.format(Locale.US, "month%02d", months);
    }

    public static String getPremiumString(){
        return DarkSkyApp.subscribed ? "premium" : "free";
    }

    /**
     * All three conditions must hold, so nothing is sent before Settings is initialized, even when
     * a tracker exists.
     */
    private static boolean enabled(){
        return analyticsTracker != null && Settings.isInitialized() && !Settings.getDisableAnalytics();
    }
}
