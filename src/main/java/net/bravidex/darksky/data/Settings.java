/*
 * Keeps the app's settings in one SharedPreferences instance as static getters and setters.
 * initialize must run before any other call, since every accessor goes through prefs. Getters read
 * a key with a hard-coded default. Setters write through the typed save helpers at the bottom,
 * each of which commits synchronously. Lists of locations and custom notifications are stored as
 * string sets of encoded objects, and are changed by reading the whole set, editing it and writing
 * it back. Per-widget data uses a prefix plus the widget id as the key. Every boolean write, and
 * several other setters, also records an analytics event.
 */
package net.bravidex.darksky.data;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import net.bravidex.darksky.SavedLocation;
import net.bravidex.darksky.util.Analytics;
import net.bravidex.darksky.util.DLog;

public class Settings {
    private static final String TAG = "Settings";

    /**
     * Theme names for widgets; getWidgetTheme falls back to the first entry when none is stored.
     */
    public static final String[] validThemes = {
            "White on Dark",
            "Black on Light",
            "Black Transparent",
            "White Transparent"};

    /**
     * Values stored under STICKY_NOTIFICATION_FORMAT; the timeline format is the default when
     * nothing has been saved.
     */
    public static final int TIMELINE_STICKY_NOTIFICATION = 0;
    public static final int TEXT_ONLY_NOTIFICATION = 1;

    ///////////////////////////////// Preference settings names
    public static final String VERSION = "Version";
    public static final String UNITS = "Units";
    public static final String REPORT_PRESSURE = "ReportPressure";
    public static final String DISABLE_ANALYTICS = "DisableGoogleAnalytics";
    public static final String ANALYTICS_MONTHLY = "AnalyticsMonthly";
    public static final String ANALYTICS_TIMESTAMP = "AnalyticsTimestamp";
    public static final String VERSION_SPLASH = "VersionSplash";
    public static final String SHOW_WEEK_DAY_NUX = "ShowWeekDayNux";
    public static final String HAVE_SUBSCRIBED = "HaveSubscribed";
    public static final String LAUNCH_TO_ALERTS = "LaunchToAlerts";
    public static final String RATE_ME = "RateMe";
    public static final String DEBUG_ID = "DebugID";

    // Android preferences
    public static final String SUBSCRIBED = "Subscribed";
    public static final String NEXT_HOUR_ALERTS = "NextHourAlerts";
    public static final String NEXT_HOUR_THRESHOLD = "NextHourThreshold";
    public static final String GOVERNMENT_ALERTS = "GovernmentAlerts";

    public static final String SPLASH = "SubscriptionSplash";
    public static final String DAILY_SUMMARY = "DailySummary";
    public static final String DAILY_SUMMARY_TIME = "DailySummaryTime";
    public static final String DO_NOT_DISTURB = "DoNotDisturb";
    public static final String DO_NOT_DISTURB_START = "DoNotDisturbStart";
    public static final String DO_NOT_DISTURB_END = "DoNotDisturbEnd";
    public static final String CUSTOM_NOTIFICATIONS = "CustomNotifications";
    public static final String CUSTOM_NOTIFICATION_TIME = "CustomNotificationTime";
    public static final String LAST_RATE_TIME = "LastRateTime";
    public static final String MUTE_NOTIFICATIONS = "MuteNotification";
    public static final String LAST_NOTIFICATION_ID = "LastNotificationId";

    public static final String STICKY_NOTIFICATION = "StickyNotification";
    public static final String STICKY_NOTIFICATION_FORMAT = "StickyNotificationFormat";

    public static final String APP_OPEN_COUNT = "AppOpenCount";

    // Android widget settings
    public static final String WIDGET_THEME = "WidgetTheme";
    public static final String WIDGET_FEELS_LIKE = "WidgetFeelsLike";
    public static final String USE_DEW_POINT = "UseDewPoint";

    // Locations
    public static final String FIXED_LOCATION = "FixedLocation";
    public static final String SAVED_LOCATIONS = "SavedLocations";
    public static final String SEARCHED_WIDGET_LOCATIONS = "SearchedWidgetLocations";

    /** Used to save SavedLocation for the given widget. Concatenates "widget-" with the
     * widget id. _NOT_ intended to be exposed through accessors. **/
    private static final String WIDGET = "widget-";
    /**
     * Prefix for per-widget clock data, e.g. widget id 42 is stored under "clockwidget-42", apart
     * from the "widget-42" location key.
     */
    private static final String CLOCK_WIDGET_DATA = "clockwidget-";

    /**
     * Shared by every accessor; it is null until initialize runs, and any getter or setter called
     * before then throws a NullPointerException.
     */
    public static SharedPreferences prefs;

    public static void initialize(SharedPreferences sharedPrefs) {
        prefs = sharedPrefs;
    }

    public static boolean isInitialized() {
        return prefs != null;
    }

    /**
     * On first run, stores the version and records it. On a change, it stores the new version and
     * resets VERSION_SPLASH to false so the version splash counts as unseen again. A matching
     * version writes nothing.
     */
    public static void setVersion(String version) {
        String savedVersion = prefs.getString(VERSION, null);
        if (savedVersion == null) {
            saveString(VERSION, version);
            DLog.i(TAG, "Initial version " + version);
            Analytics.trackEvent(VERSION, version);
        } else if (!version.equals(savedVersion)) {
            DLog.i(TAG, "Upgrading from " + savedVersion + " to " + version);
            saveString(VERSION, version);
            // Goes through saveBoolean, so it also records a VERSION_SPLASH "Off" event.
            saveBoolean(VERSION_SPLASH, false);
            Analytics.trackEvent(VERSION, version);
        }
    }

    public static String getVersion() {
        return prefs.getString(VERSION, null);
    }

    /**
     * Plain read that never generates an ID; defValue comes back when none is stored.
     */
    public static String getDebugID(String defValue) {
        return prefs.getString(DEBUG_ID, defValue);
    }

    /**
     * Generates an ID only when none is stored, so repeated calls return the same value.
     */
    public static String getDebugID() {
        String debugID = prefs.getString(DEBUG_ID, null);
        if (debugID == null) {
            debugID = generateDebugID();
        }
        // Save it so that it doesn't change
        saveString(DEBUG_ID, debugID);
        return debugID;
    }

    public static void setDebugID(String debugID) {
        saveString(DEBUG_ID, debugID);
    }

    public static String getUnits() {
        return prefs.getString(UNITS, "auto");
    }

    public static void setUnits(String units) {
        // Reads the old value before overwriting it so the log shows both.
        DLog.d(TAG, "changing units from " + getUnits() + " to " + units);
        saveString(UNITS, units);
        Analytics.trackEvent(UNITS, units);
    }

    public static boolean getSubscribed() {
        return prefs.getBoolean(SUBSCRIBED, false);
    }

    /**
     * HAVE_SUBSCRIBED is only ever set to true here and is never cleared, so it records that a
     * subscription existed at some point.
     */
    public static void setSubscribed(boolean value) {
        saveBoolean(SUBSCRIBED, value);
        if (value) {
            saveBoolean(HAVE_SUBSCRIBED, value);
        }
    }

    public static boolean getHaveSubscribed() {
        return prefs.getBoolean(HAVE_SUBSCRIBED, false);
    }

    public static void setHaveSubscribed(boolean value) {
        saveBoolean(HAVE_SUBSCRIBED, value);
    }

    /**
     * True only for a user who subscribed before and is not subscribed now, which relies on
     * HAVE_SUBSCRIBED staying true.
     */
    public static boolean canceledPremium() {
        return getHaveSubscribed() && !getSubscribed();
    }

    public static boolean getReportPressure() { return prefs.getBoolean(REPORT_PRESSURE, false); }
    public static void setReportPressure(boolean value) { saveBoolean(REPORT_PRESSURE, value); }

    public static boolean getNextHourAlerts() {
        return prefs.getBoolean(NEXT_HOUR_ALERTS, false);
    }

    public static void setNextHourAlerts(boolean value) {
        saveBoolean(NEXT_HOUR_ALERTS, value);
    }

    /**
     * Defaults to 4 when never set.
     */
    public static int getNextHourThreshold() {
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
     * When enabling, the current time is written first, 730 (7:30) if none was stored, so a
     * concrete value exists before the flag turns on.
     */
    public static void setDailySummary(boolean value) {
        if (value) {
            // Default 7:30
            setDailySummaryTime(getDailySummaryTime());
        }
        saveBoolean(DAILY_SUMMARY, value);
    }

    /**
     * Times are hhmm integers, e.g. 730 is 07:30 and 2300 is 23:00.
     */
    public static int getDailySummaryTime() {
        return prefs.getInt(DAILY_SUMMARY_TIME, 730);
    }

    public static void setDailySummaryTime(int hhmm) {
        saveInt(DAILY_SUMMARY_TIME, hhmm);
    }

    public static boolean getDoNotDisturb() {
        return prefs.getBoolean(DO_NOT_DISTURB, false);
    }

    public static int getStickyNotificationFormat() {
        return prefs.getInt(STICKY_NOTIFICATION_FORMAT, TIMELINE_STICKY_NOTIFICATION);
    }

    /**
     * Expects TIMELINE_STICKY_NOTIFICATION or TEXT_ONLY_NOTIFICATION.
     */
    public static void setStickNotificationFormat(int type) {
        saveInt(STICKY_NOTIFICATION_FORMAT, type);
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
     * Reads, adds one and writes back; on a fresh install the first call returns 1.
     */
    public static int incrementAppOpenCount() {
        int newCount = getAppOpenCount() + 1;
        saveInt(APP_OPEN_COUNT, newCount);
        return newCount;
    }

    public static long getLastRateTime() {
        return prefs.getLong(LAST_RATE_TIME, 0);
    }

    public static void setLastRateTime(long time) {
        saveLong(LAST_RATE_TIME, time);
    }

    /**
     * As with the daily summary, the start and end times (defaults 2300 and 700) are written out
     * before the flag is turned on.
     */
    public static void setDoNotDisturb(boolean value) {
        if (value) {
            setDoNotDisturbStart(getDoNotDisturbStart());
            setDoNotDisturbEnd(getDoNotDisturbEnd());
        }
        saveBoolean(DO_NOT_DISTURB, value);
    }

    public static int getDoNotDisturbStart() {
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

    // Note that these don't actually change the values stored in shared prefs
    // which remain in local time.
    public static int getDoNotDisturbStartUTC() {
        return hhmmToUtc(getDoNotDisturbStart());
    }

    public static int getDoNotDisturbEndUTC() {
        return hhmmToUtc(getDoNotDisturbEnd());
    }

    /**
     * Converts hhmm to minutes, subtracts the zone's offset, wraps into one day, and converts back
     * to hhmm. getRawOffset gives the standard offset without daylight saving. Example at UTC-5
     * (offset -300): 2300 gives 1380 minutes, then (1380 + 300 + 1440) % 1440 = 240, which returns
     * 400. Adding 1440 keeps the operand non-negative for positive offsets, e.g. 0030 at UTC+2
     * gives (30 - 120 + 1440) % 1440 = 1350, which returns 2230.
     */
    private static int hhmmToUtc(int hhmm) {
        // Convert local hhmm to minutes since midnight UTC
        int minutes = (hhmm / 100) * 60 + (hhmm % 100);
        TimeZone tz = TimeZone.getDefault();
        int utcOffset = tz.getRawOffset() / 60000; // in minutes
        minutes = (minutes - utcOffset + (60 * 24)) % (60 * 24);

        // Convert back to hhmm
        return (minutes / 60) * 100 + minutes % 60;
    }

    public static int getCustomNotificationTime() {
        return prefs.getInt(CUSTOM_NOTIFICATION_TIME, 800);
    }

    public static void setCustomNotificationTime(int hhmm) {
        saveInt(CUSTOM_NOTIFICATION_TIME, hhmm);
    }

    /**
     * The set keeps no order, so the list is rebuilt from each encoded string and sorted with
     * SavedLocationComparator on every read. A missing key yields an empty list.
     */
    public static ArrayList<SavedLocation> getSearchedWidgetLocations() {
        Set<String> locationStrings = prefs.getStringSet(SEARCHED_WIDGET_LOCATIONS, new HashSet<String>());
        ArrayList<SavedLocation> results = new ArrayList<>();
        for (String loc : locationStrings) {
            results.add(new SavedLocation(loc));
        }

        Collections.sort(results, new SavedLocationComparator());
        return results;
    }

    /**
     * Stores each location's encode() string in a set, so locations that encode to the same string
     * collapse into one entry.
     */
    public static void setSearchedWidgetLocations(ArrayList<SavedLocation> savedLocations) {
        Set<String> locationStrings = new HashSet<>();
        for (SavedLocation sl : savedLocations) {
            locationStrings.add(sl.encode());
        }
        saveStringSet(SEARCHED_WIDGET_LOCATIONS, locationStrings);
    }

    /**
     * Uses SavedLocation.equals against the decoded list, and writes only when the location is not
     * already present.
     */
    public static void addSearchedWidgetLocation(SavedLocation newLocation) {
        ArrayList<SavedLocation> searchedLocations = getSearchedWidgetLocations();
        if (!searchedLocations.contains(newLocation)) {
            searchedLocations.add(newLocation);
            setSearchedWidgetLocations(searchedLocations);
        }
    }

    /**
     * Writes the list back even when toDelete was not found; List.remove drops only the first
     * equal element.
     */
    public static void removeSearchedWidgetLocation(SavedLocation toDelete) {
        ArrayList<SavedLocation> searchedLocations = getSearchedWidgetLocations();
        searchedLocations.remove(toDelete);
        setSearchedWidgetLocations(searchedLocations);
    }

    public static ArrayList<SavedLocation> getSavedLocations() {
        Set<String> locationStrings = prefs.getStringSet(SAVED_LOCATIONS, new HashSet<String>());
        ArrayList<SavedLocation> results = new ArrayList<>();
        for (String loc : locationStrings) {
            results.add(new SavedLocation(loc));
        }

        Collections.sort(results, new SavedLocationComparator());
        return results;
    }

    public static void setSavedLocations(ArrayList<SavedLocation> savedLocations) {
        Set<String> locationStrings = new HashSet<>();
        for (SavedLocation sl : savedLocations) {
            locationStrings.add(sl.encode());
        }
        saveStringSet(SAVED_LOCATIONS, locationStrings);
    }

    /**
     * Builds the location from its parts, then adds it and records an event only when no equal
     * location is already saved.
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
     * Always rewrites the set and records a "Remove" event, whether or not a match was found.
     */
    public static void removeSavedLocation(SavedLocation toDelete) {
        ArrayList<SavedLocation> savedLocations = getSavedLocations();
        savedLocations.remove(toDelete);
        setSavedLocations(savedLocations);
        Analytics.trackEvent(SAVED_LOCATIONS, "Remove");
    }

    /**
     * Returns null when no fixed location is stored.
     */
    public static SavedLocation getFixedLocation() {
        String fixedLoc = prefs.getString(FIXED_LOCATION, null);
        return fixedLoc != null ? new SavedLocation(fixedLoc) : null;
    }

    /**
     * Passing null deletes the key instead of storing a value, which getFixedLocation then reports
     * as null.
     */
    public static void setFixedLocation(SavedLocation fixedLocation) {
        if (fixedLocation == null) {
            removeKey(FIXED_LOCATION);
            Analytics.trackEvent(FIXED_LOCATION, "Clear");
        } else {
            saveString(FIXED_LOCATION, fixedLocation.encode());
            Analytics.trackEvent(FIXED_LOCATION, "Set");
        }
    }

    /**
     * A missing or empty set yields an empty list. Otherwise the encoded strings are copied into
     * an array and sorted lexicographically before decoding, so the order follows the encoded form
     * and not any field of CustomNotification.
     */
    public static ArrayList<CustomNotification> getCustomNotifications() {
        ArrayList<CustomNotification> cnList = new ArrayList<>();
        Set<String> cnStringSet = prefs.getStringSet(CUSTOM_NOTIFICATIONS, null);
        if (cnStringSet != null && cnStringSet.size() != 0) {
            String[] cnStringArray = new String[cnStringSet.size()];
            int i = 0;
            for (String cns : cnStringSet) {
                cnStringArray[i++] = cns;
            }
            Arrays.sort(cnStringArray);
            for (int j = 0; j < cnStringArray.length; j++) {
                cnList.add(new CustomNotification(cnStringArray[j]));
            }
        }

        return cnList;
    }

    public static void setCustomNotifications(ArrayList<CustomNotification> cnList) {
        Set<String> cnStringSet = new HashSet<>();
        for (CustomNotification cn : cnList) {
            cnStringSet.add(cn.encode());
        }
        saveStringSet(CUSTOM_NOTIFICATIONS, cnStringSet);
    }


    /**
     * Adds, saves and records an event only when no equal notification is already in the list.
     */
    public static void addCustomNotification(CustomNotification cn) {
        ArrayList<CustomNotification> cnList = getCustomNotifications();
        if (!cnList.contains(cn)) {
            cnList.add(cn);
            setCustomNotifications(cnList);
            Analytics.trackEvent(CUSTOM_NOTIFICATIONS, "Add");
        }
    }

    /**
     * Unlike removeSavedLocation, it writes and records an event only when the notification is
     * present.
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
     * Only ever sets the flag to true; nothing in this class clears it.
     */
    public static void setRateMe() {
        saveBoolean(RATE_ME, true);
    }

    // Android widget settings

    public static void setWidgetTheme(String value) {
        saveString(WIDGET_THEME, value);
    }

    public static String getWidgetTheme() {
        return prefs.getString(WIDGET_THEME, validThemes[0]);
    }

    public static boolean getWidgetFeelsLike() { return prefs.getBoolean(WIDGET_FEELS_LIKE, false); }

    public static void setWidgetFeelsLike(boolean value) {
        saveBoolean(WIDGET_FEELS_LIKE, value);
    }

    public static boolean getUseDewPoint() {
        return prefs.getBoolean(USE_DEW_POINT, false);
    }

    public static void setUseDewPoint(boolean value) {
        saveBoolean(USE_DEW_POINT, value);
    }

    public static boolean getDisableAnalytics() {
        return prefs.getBoolean(DISABLE_ANALYTICS, false);
    }

    /**
     * Also updates the Crashlytics user identifier: an empty string when analytics is disabled,
     * otherwise the debug ID, which getDebugID creates and saves if it is missing. The saveBoolean
     * call still records its own event.
     */
    public static void setDisableAnalytics(boolean value) {
        saveBoolean(DISABLE_ANALYTICS, value);
        Crashlytics.setUserIdentifier(value ? "" : getDebugID());
    }

    public static long getAnalyticsTimestamp() { return prefs.getLong(ANALYTICS_TIMESTAMP, 0); }
    public static void setAnalyticsTimestamp(long ts) { saveLong(ANALYTICS_TIMESTAMP, ts); }

    /**
     * Returns true at most once per window and resets the timestamp when it does. With nothing
     * stored the previous value is 0, so the first call returns true. The test is strict, so
     * exactly 24 hours later still returns false.
     */
    public static boolean checkAnalyticsDaily() {
        boolean result = false;
        long now = System.currentTimeMillis();
        long previous = getAnalyticsTimestamp();
        // 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int.
        if (now - previous > 24 * 60 * 60 * 1000) {
            // Latch timestamp
            setAnalyticsTimestamp(now);
            // Fire
            result = true;
        }
        return result;
    }

    public static long getAnalyticsMonthly() { return prefs.getLong(ANALYTICS_MONTHLY, 0); }
    public static void setAnalyticsMonthly(long ts) { saveLong(ANALYTICS_MONTHLY, ts); }

    /**
     * Same mechanism as checkAnalyticsDaily, with its own timestamp and a 30-day window.
     */
    public static boolean checkAnalyticsMonthly() {
        boolean result = false;
        long now = System.currentTimeMillis();
        long previous = getAnalyticsMonthly();
        // The 30L matters: 30 * 24 * 60 * 60 * 1000 = 2,592,000,000, which is larger than
        // Integer.MAX_VALUE (2,147,483,647) and would overflow in int arithmetic.
        if (now - previous > 30L * 24 * 60 * 60 * 1000) {
            // Latch timestamp
            setAnalyticsMonthly(now);
            result = true;
        }
        return result;
    }

    public static void setShowWeekDayNux(boolean showWeekDayNux) {
        saveBoolean(SHOW_WEEK_DAY_NUX, showWeekDayNux);
    }

    public static boolean showWeekDayNux() {
        // Defaults to true, so the prompt shows until something sets it to false.
        return prefs.getBoolean(SHOW_WEEK_DAY_NUX, true);
    }

    /**
     * Defaults to 1 when nothing is stored.
     */
    public static int getLastNotificationId() {
        return prefs.getInt(LAST_NOTIFICATION_ID, 1);
    }

    public static void setLastNotificationId(int id) {
        saveInt(LAST_NOTIFICATION_ID, id);
    }

    public static void setClockDataForWidget(int widgetId, SavedClockWidgetData clockWidgetData) {
        // A null value is passed to putString, which removes the key under SharedPreferences
        // rules.
        saveString(CLOCK_WIDGET_DATA + widgetId, clockWidgetData == null ? null : clockWidgetData.encode());
    }

    public static void removeClockDataForWidget(int widgetId) {
        removeKey(CLOCK_WIDGET_DATA + widgetId);
    }

    public static SavedClockWidgetData getClockDataForWidget(int widgetId) {
        String dataString = prefs.getString(CLOCK_WIDGET_DATA + widgetId, null);
        // A null or empty stored string is treated as no data.
        return TextUtils.isEmpty(dataString) ? null : new SavedClockWidgetData(dataString);
    }

    public static void setLocationForWidget(int widgetId, SavedLocation selectedLocation) {
        // Key is "widget-" plus the id, e.g. "widget-7"; null removes the entry in the same way as
        // for clock data.
        saveString(WIDGET + widgetId, selectedLocation == null ? null : selectedLocation.encode());
    }

    public static SavedLocation getLocationForWidget(int widgetId) {
        String locString = prefs.getString(WIDGET + widgetId, null);
        return TextUtils.isEmpty(locString) ? null : new SavedLocation(locString);
    }

    public static void removeLocationForWidget(int widgetId) {
        removeKey(WIDGET + widgetId);
    }

    /**
     * Uses a literal key rather than a named constant; the getter defaults to 0.
     */
    public static void setDefaultMap(int defaultMapType) {
        saveInt("default_map", defaultMapType);
    }

    public static int getDefaultMap() {
        return prefs.getInt("default_map", 0);
    }

    /**
     * The last latitude and longitude are stored as floats under literal keys, and both default to
     * 0.0 when unset.
     */
    public static void setLastLatitude(float latitude) {
        saveFloat("last_latitude", latitude);
    }

    public static float getLastLatitude() {
        return prefs.getFloat("last_latitude", 0.0f);
    }

    public static void setLastLongitude(float longitude) {
        saveFloat("last_longitude", longitude);
    }

    public static float getLastLongitude() {
        return prefs.getFloat("last_longitude", 0.0f);
    }


    ////////////////////////////////////////// Utility functions
    public static String generateDebugID() {
        Random rng = new Random();
        // Masks the random long to its low 48 bits, exactly 12 hex digits, so %012X always gives
        // 12 uppercase characters, e.g. 0x1A2B becomes "000000001A2B".
        long debugLong = rng.nextLong() & 0x0000ffffffffffffL;
        String id = String.format("%012X", debugLong);
        return id;
    }

    /**
     * The only save helper that records analytics, so every boolean setting change logs the key
     * with "On" or "Off".
     */
    public static void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean(key, value);
        // commit writes synchronously on the calling thread; its success result is ignored here,
        // as in every helper below.
        prefsEdit.commit();
        Analytics.trackEvent(key, value ? "On" : "Off");
    }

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

    public static void saveFloat(String key, float value) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putFloat(key, value);
        prefsEdit.commit();
    }

    public static void saveString(String key, String value) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString(key, value);
        prefsEdit.commit();
    }

    /**
     * Stores the given set object as is, so callers in this class pass a freshly built set each
     * time.
     */
    public static void saveStringSet(String key, Set<String> value) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putStringSet(key, value);
        prefsEdit.commit();
    }

    /**
     * Used where a null value means absent, e.g. for the fixed location and for widget entries.
     */
    public static void removeKey(String key) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.remove(key);
        prefsEdit.commit();
    }
}
