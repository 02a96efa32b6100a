/*
 * Keeps the app's user preferences in one static SharedPreferences handle and offers typed getters
 * and setters over it. initialize must run before any other method, because every accessor
 * dereferences prefs. Each write goes through a helper that commits at once, and saveBoolean also
 * reports an analytics event for every boolean setting. Lists of saved locations and custom
 * notifications are stored as string sets, built from each item's encode() and rebuilt through the
 * item's string constructor. Times are kept as hhmm integers, and the do-not-disturb window can be
 * shifted to UTC by subtracting the default zone's raw offset.
 */
package net.bravidex.darksky;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public class Settings {
    private static final String TAG = "Settings";

    /**
     * Shared by all static methods; it stays null until initialize is called, and any getter or
     * setter called before that throws a NullPointerException.
     */
    static SharedPreferences prefs;

    public static void initialize(SharedPreferences sharedPrefs) {
        prefs = sharedPrefs;
    }

    public static boolean isInitialized() {
        return prefs != null;
    }

    /**
     * Both VERSIONSPLASH and VERSION_SPLASH hold the same key string, so they read and write the
     * same stored value.
     */
    public static final String VERSIONSPLASH = "VersionSplash";
    public static final String VERSION_SPLASH = "VersionSplash";
    public static final String WIDGET_THEME = "WidgetTheme";

    /**
     * A first install only stores the version. A changed version also resets VERSION_SPLASH to
     * false, so getVersionSplashShown returns false after an upgrade. When the stored version
     * equals the new one, nothing is written or tracked.
     */
    public static void setVersion(String version) {
        String oldVersion = prefs.getString(VERSION, null);
        if (oldVersion == null) {
            saveString(VERSION, version);
            Log.i(TAG, "Initial version " + version);
            Analytics.trackEvent(VERSION, version);

        } else if (!version.equals(oldVersion)) {
            Log.i(TAG, "Upgrading from " + oldVersion + " to " + version);
            saveString(VERSION, version);
            // Because saveBoolean reports events, this reset also emits an "Off" event for the
            // splash key.
            saveBoolean(VERSION_SPLASH, false);
            Analytics.trackEvent(VERSION, version);
        }
    }

    public static String getVersion() {
        return prefs.getString(VERSION, null);
    }

    // generate 12 digit id; allowing anywhere from 0 to (16^12-1) values (280 trillion)
    public static String generateDebugID() {
        Random rng = new Random();
        // Example: if the mask leaves 0xABC, the format pads it to "000000000ABC"; the largest
        // value gives "FFFFFFFFFFFF".
        long debugLong = rng.nextLong() & 0x0000FFFFFFFFFFFFL;  // force top 16 bits to be 0
        return String.format("%012X", debugLong);
    }

    /**
     * The id is written back on every call, so the first generated id is persisted and later calls
     * return the same one until setDebugID replaces it.
     */
    public static String getDebugID() {
        String id = prefs.getString(DEBUG_ID, null);
        if (id == null) {
            id = generateDebugID();
        }
        saveString(DEBUG_ID, id);
        return id;
    }

    public static void setDebugID(String debugID) {
        saveString(DEBUG_ID, debugID);
    }

    public static String getUnits() {
        return prefs.getString(UNITS, "auto");
    }

    public static void setUnits(String units) {
        Log.d(TAG, "changing units from " + getUnits() + " to " + units);
        saveString(UNITS, units);
        Analytics.trackEvent(UNITS, units);
    }

    public static boolean getSubscribed() {
        return prefs.getBoolean(SUBSCRIBED, false);
    }

    /**
     * HAVE_SUBSCRIBED is only ever set to true here and is not cleared when the subscription ends,
     * so it records whether the user has subscribed at any time.
     */
    public static void setSubscribed(boolean value) {
        saveBoolean(SUBSCRIBED, value);
        if (value != false) saveBoolean(HAVE_SUBSCRIBED, value);
    }

    public static boolean getHaveSubscribed() {
        return prefs.getBoolean(HAVE_SUBSCRIBED, false);
    }

    public static void setHaveSubscribed(boolean value) {
        saveBoolean(HAVE_SUBSCRIBED, value);
    }

    public static boolean getReportPressure() {
        return prefs.getBoolean(REPORT_PRESSURE, false);
    }

    public static void setReportPressure(boolean value) {
        saveBoolean(REPORT_PRESSURE, value);
    }

    public static boolean getNextHourAlerts() {
        return prefs.getBoolean(NEXT_HOUR_ALERTS, false);
    }

    public static void setNextHourAlerts(boolean value) {
        saveBoolean(NEXT_HOUR_ALERTS, value);
    }

    public static int getNextHourThreshold() {
        // Returns 4 when no threshold has been stored.
        return prefs.getInt(NEXT_HOUR_THRESHOLD, 4);
    }

    public static void setNextHourThreshold(int value) {
        saveInt(NEXT_HOUR_THRESHOLD, value);
    }

    public static boolean getGovernmentAlerts() {
        return prefs.getBoolean(GOVERNMENT_ALERTS, false);
    }

    public static void setGovernmentAlerts(boolean value) {
        saveBoolean(GOVERNMENT_ALERTS, value);
    }

    public static boolean getSplashShown() {
        return prefs.getBoolean(SPLASH, false);
    }

    public static void setSplashShown(boolean value) {
        saveBoolean(SPLASH, value);
    }

    public static boolean getVersionSplashShown() {
        return prefs.getBoolean(VERSION_SPLASH, false);
    }

    public static void setVersionSplashShown(boolean value) {
        saveBoolean(VERSION_SPLASH, value);
    }

    public static boolean getDailySummary() {
        return prefs.getBoolean(DAILY_SUMMARY, false);
    }

    /**
     * Enabling writes the current summary time back, so the default 730 becomes a stored value
     * from then on; disabling leaves the time untouched.
     */
    public static void setDailySummary(boolean value) {
        if (value != false) setDailySummaryTime(getDailySummaryTime());
        saveBoolean(DAILY_SUMMARY, value);
    }

    public static int getDailySummaryTime() {
        // hhmm packs hours and minutes into one int, so 730 means 07:30.
        return prefs.getInt(DAILY_SUMMARY_TIME, 730);
    }

    public static void setDailySummaryTime(int hhmm) {
        saveInt(DAILY_SUMMARY_TIME, hhmm);
    }

    public static boolean getDoNotDisturb() {
        return prefs.getBoolean(DO_NOT_DISTURB, false);
    }

    public static boolean getStickyNotification() {
        return prefs.getBoolean(STICKY_NOTIFICATION, false);
    }

    public static void setStickyNotification(boolean value) {
        saveBoolean(STICKY_NOTIFICATION, value);
    }

    public static boolean getMute() {
        return prefs.getBoolean(MUTE_NOTIFICATIONS, false);
    }

    public static void setMute(boolean value) {
        saveBoolean(MUTE_NOTIFICATIONS, value);
    }

    public static int getAppOpenCount() {
        return prefs.getInt(APP_OPEN_COUNT, 0);
    }

    /**
     * Reads the count, stores count + 1 and returns the new value, e.g. 0 becomes 1 on the first
     * call. saveInt reports no analytics event.
     */
    public static int incrementAppOpenCount() {
        int count = getAppOpenCount();
        saveInt(APP_OPEN_COUNT, ++count);
        return count;
    }

    public static long getLastRateTime() {
        return prefs.getLong(LAST_RATE_TIME, 0);
    }

    public static void setLastRateTime(long time) {
        saveLong(LAST_RATE_TIME, time);
    }

    /**
     * Enabling persists the current start and end (defaults 2300 and 700), so both keys exist once
     * the feature has been turned on.
     */
    public static void setDoNotDisturb(boolean value) {
        if (value != false) {
            setDoNotDisturbStart(getDoNotDisturbStart());
            setDoNotDisturbEnd(getDoNotDisturbEnd());
        }
        saveBoolean(DO_NOT_DISTURB, value);
    }

    public static int getDoNotDisturbStart() {
        // The default window runs from 23:00 through midnight to 07:00, so the start can be later
        // than the end.
        return prefs.getInt(DO_NOT_DISTURB_START, 2300);
    }

    public static void setDoNotDisturbStart(int hhmm) {
        saveInt(DO_NOT_DISTURB_START, hhmm);
    }

    public static int getDoNotDisturbEnd() {
        return prefs.getInt(DO_NOT_DISTURB_END, 700);
    }

    public static void setDoNotDisturbEnd(int hhmm) {
        saveInt(DO_NOT_DISTURB_END, hhmm);
    }

       // need to convert the hhmm value into int minutes, adjust for the timezone, and then convert back (mod 1440)
    public static int getDoNotDisturbStartUTC() {
        return hhmmToUtc(getDoNotDisturbStart());
    }

    public static int getDoNotDisturbEndUTC() {
        return hhmmToUtc(getDoNotDisturbEnd());
    }

    /**
     * Converts hhmm to minutes, subtracts the zone's raw offset in minutes, wraps into 0..1439 and
     * converts back to hhmm. Example: 2300 at UTC+2 gives 1380 - 120 = 1260, which is 2100.
     * Example: 700 at UTC+9 gives 420 - 540 = -120; Java's % keeps it at -120, adding 1440 gives
     * 1320, which is 2200. getRawOffset leaves out daylight saving, so during summer time the
     * result differs from the true UTC time by the DST amount.
     */
    private static int hhmmToUtc(int hhmm) {
        int mins = (hhmm / 100) * 60 + (hhmm % 100);
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset() / 60000;
        mins = ((mins - offset) % 1440 + 1440) % 1440;
        return (mins / 60) * 100 + (mins % 60);
    }

    public static int getCustomNotificationTime() {
        return prefs.getInt(CUSTOM_NOTIFICATION_TIME, 800);
    }

    public static void setCustomNotificationTime(int hhmm) {
        saveInt(CUSTOM_NOTIFICATION_TIME, hhmm);
    }

    /**
     * A missing key yields an empty list. The order follows the stored set's iteration and is not
     * sorted, unlike getCustomNotifications.
     */
    public static ArrayList<SavedLocation> getSavedLocations() {
        Set<String> defaultSet = new HashSet<String>();
        Set<String> locationStrings = prefs.getStringSet(SAVED_LOCATIONS, defaultSet);

        ArrayList<SavedLocation> results = new ArrayList<SavedLocation>();
        for (String loc : locationStrings) {
            results.add(new SavedLocation(loc));
        }
        return results;
    }

    /**
     * The list is saved as a set of encoded strings, so entries with equal encodings collapse into
     * one.
     */
    public static void setSavedLocations(ArrayList<SavedLocation> savedLocations) {
        Set<String> locationStrings = new HashSet<String>();
        for (SavedLocation sl : savedLocations) {
            locationStrings.add(sl.encode());
        }
        saveStringSet(SAVED_LOCATIONS, locationStrings);
    }

    /**
     * Duplicates are found with contains, which relies on SavedLocation's equals. An existing
     * entry is neither rewritten nor tracked.
     */
    public static void addSavedLocation(String address, double latitude, double longitude) {
        ArrayList<SavedLocation> savedLocations = getSavedLocations();
        SavedLocation newLocation = new SavedLocation(address, latitude, longitude);
        if (!savedLocations.contains(newLocation)) {
            savedLocations.add(newLocation);
            setSavedLocations(savedLocations);
            Analytics.trackEvent(SAVED_LOCATIONS, "Add");
        }
    }

    /**
     * Rewrites the set and tracks "Remove" even if toDelete was not in the list.
     */
    public static void removeSavedLocation(SavedLocation toDelete) {
        ArrayList<SavedLocation> savedLocations = getSavedLocations();
        savedLocations.remove(toDelete);
        setSavedLocations(savedLocations);
        Analytics.trackEvent(SAVED_LOCATIONS, "Remove");
    }

    /**
     * Returns null when no fixed location has been stored or after it was cleared with
     * setFixedLocation(null).
     */
    public static SavedLocation getFixedLocation() {
        SavedLocation sl = null;
        String fixedLoc = prefs.getString(FIXED_LOCATION, null);
        if (fixedLoc != null) {
            sl = new SavedLocation(fixedLoc);
        }
        return sl;
    }

    /**
     * A null argument removes the key instead of storing a value, so getFixedLocation returns null
     * again.
     */
    public static void setFixedLocation(SavedLocation fixedLocation) {
        if (fixedLocation == null) {
            Settings.removeKey(FIXED_LOCATION);
            Analytics.trackEvent(FIXED_LOCATION, "Clear");
        } else {
            saveString(FIXED_LOCATION, fixedLocation.encode());
            Analytics.trackEvent(FIXED_LOCATION, "Set");
        }
    }

    /**
     * The encoded strings are sorted before decoding, so the order is the lexicographic order of
     * the encodings and stays stable between calls. A missing or empty set gives an empty list.
     */
    public static ArrayList<CustomNotification> getCustomNotifications() {
        ArrayList<CustomNotification> cnList = new ArrayList<CustomNotification>();
        Set<String> cnStringSet = prefs.getStringSet(CUSTOM_NOTIFICATIONS, null);
        if (cnStringSet != null && cnStringSet.size() != 0) {
            String[] cnStringArray = new String[cnStringSet.size()];
            int i = 0;
            for (String cns : cnStringSet) {
                cnStringArray[i++] = cns;
            }
            Arrays.sort(cnStringArray);
            for (i = 0; i < cnStringArray.length; ++i) {
                cnList.add(new CustomNotification(cnStringArray[i]));
            }
        }
        return cnList;
    }

    public static void setCustomNotifications(ArrayList<CustomNotification> cnList) {
        Set<String> cnStringSet = new HashSet<String>();
        for (CustomNotification cn : cnList) {
            cnStringSet.add(cn.encode());
        }
        saveStringSet(CUSTOM_NOTIFICATIONS, cnStringSet);
    }

    /**
     * Equality through contains decides duplicates; the set is rewritten only when cn is new.
     */
    public static void addCustomNotification(CustomNotification cn) {
        ArrayList<CustomNotification> cnList = getCustomNotifications();
        if (cnList.contains(cn) == false) {
            cnList.add(cn);
            setCustomNotifications(cnList);
            Analytics.trackEvent(CUSTOM_NOTIFICATIONS, "Add");
        }
    }

    /**
     * Unlike removeSavedLocation, this writes and tracks only when the item was present.
     */
    public static void removeCustomNotification(CustomNotification cnToDelete) {
        ArrayList<CustomNotification> customNotifications = getCustomNotifications();
        if (customNotifications.contains(cnToDelete)) {
            customNotifications.remove(cnToDelete);
            setCustomNotifications(customNotifications);
            Analytics.trackEvent(CUSTOM_NOTIFICATIONS, "Remove");
        }
    }

    public static boolean getLaunchToAlerts() {
        return prefs.getBoolean(LAUNCH_TO_ALERTS, false);
    }

    public static void setLaunchToAlerts(boolean value) {
        saveBoolean(LAUNCH_TO_ALERTS, value);
    }

    public static boolean getRateMe() {
        return prefs.getBoolean(RATE_ME, false);
    }

    /**
     * Only sets the flag to true; no method here clears it.
     */
    public static void setRateMe() {
        saveBoolean(RATE_ME, true);
    }

    public static void setWidgetTheme(String value) {
        saveString(WIDGET_THEME, value);
    }

    public static String getWidgetTheme() {
        // The default is the first entry of validThemes.
        return prefs.getString(WIDGET_THEME, "White on Dark");
    }
    public static final String ANALYTICS_TIMESTAMP = "AnalyticsTimestamp";
    public static final String DISABLE_ANALYTICS = "DisableAnalytics";

    public static boolean getDisableAnalytics() {
        return prefs.getBoolean(DISABLE_ANALYTICS, false);
    }

    public static void setDisableAnalytics(boolean value) {
        saveBoolean(DISABLE_ANALYTICS, value);
    }

    public static long getAnalyticsTimestamp() {
        return prefs.getLong(ANALYTICS_TIMESTAMP, 0);
    }

    public static void setAnalyticsTimestamp(long ts) {
        saveLong(ANALYTICS_TIMESTAMP, ts);
    }

    // returns true if more than 24 hours since last setting and updates the timestamp
    public static boolean checkAnalyticsTimestamp() {
        boolean haveNewDay = false;
        long now = System.currentTimeMillis();
        long previous = Settings.getAnalyticsTimestamp();
        // The comparison is strict, and the first call returns true because the stored timestamp
        // defaults to 0.
        if ((now - previous) > 86400000L) {     // 24 hours in msecs
            Settings.setAnalyticsTimestamp(now);
            haveNewDay = true;
        }
        return haveNewDay;
    }

    /*
     * Persistence Helpers
     */

    public static void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean(key, value);
        prefsEdit.commit();
        Analytics.trackEvent(key, value ? "On" : "Off");
    }

    /**
     * Unlike saveBoolean, the long, int, string and string-set helpers report no analytics event.
     */
    public static void saveLong(String key, long value) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putLong(key, value);
        prefsEdit.commit();
    }

    public static void saveInt(String key, int value) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putInt(key, value);
        prefsEdit.commit();
    }

    public static void saveString(String key, String value) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString(key, value);
        prefsEdit.commit();
    }

    /**
     * Replaces the whole stored set for key; callers build a full new set every time rather than
     * editing the stored one.
     */
    public static void saveStringSet(String key, Set<String> value) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putStringSet(key, value);
        prefsEdit.commit();
    }

    /**
     * After removal, each getter for key returns its own default again.
     */
    public static void removeKey(String key) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.remove(key);
        prefsEdit.commit();
    }

    /*
     * Preference Keys
     */

    public static final String APP_OPEN_COUNT = "AppOpenCount";

    public static final String CUSTOM_NOTIFICATION_TIME = "CustomNotificationTime";
    public static final String CUSTOM_NOTIFICATIONS = "CustomNotifications";

    public static final String DAILY_SUMMARY = "DailySummary";
    public static final String DAILY_SUMMARY_TIME = "DailySummaryTime";

    public static final String DEBUG_ID = "DebugID";

    public static final String DO_NOT_DISTURB = "DoNotDisturb";
    public static final String DO_NOT_DISTURB_START = "DoNotDisturbStart";
    public static final String DO_NOT_DISTURB_END = "DoNotDisturbEnd";

    public static final String FIXED_LOCATION = "FixedLocation";

    public static final String GOVERNMENT_ALERTS = "GovernmentAlerts";

    public static final String HAVE_SUBSCRIBED = "HaveSubscribed";

    public static final String LAST_RATE_TIME = "LastRateTime";
    public static final String LAUNCH_TO_ALERTS = "LaunchToAlerts";

    public static final String NEXT_HOUR_ALERTS = "NextHourAlerts";
    public static final String NEXT_HOUR_THRESHOLD = "NextHourThreshold";

    public static final String RATE_ME = "RateMe";
    public static final String REPORT_PRESSURE = "ReportPressure";

    public static final String SAVED_LOCATIONS = "SavedLocations";
    /**
     * getSplashShown and setSplashShown store their flag under this key.
     */
    public static final String SPLASH = "SubscriptionSplash";
    public static final String STICKY_NOTIFICATION = "StickyNotification";
    public static final String SUBSCRIBED = "Subscribed";
    public static final String UNITS = "Units";

    public static final String VERSION = "Version";
    public static final String MUTE_NOTIFICATIONS = "MuteNotification";

    /*
     * Widget theme list
     */
    public static final String[] validThemes = new String[] { "White on Dark",
                                                              "Black on Light",
                                                              "Black Transparent",
                                                              "White Transparent"};

}
