/*
 * Static wrapper over two SharedPreferences files: the app's default preference file, held in
 * prefs, and a separate file, held in noBackupPrefs, for the debug id and messaging token.
 * initPrefs must run before most getters and setters here, since they dereference prefs without a
 * null check. The no-backup methods instead open their file lazily from the Context they are
 * given. Place lists are stored as string sets of GeoPlace cache strings and sorted again on every
 * read, because a set keeps no order. Writes go through commit, so they block the calling thread
 * until the value is written.
 */
package app.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import app.forecast.sort.DescendingTimeComparator;
import app.data.forecast.GeoPlace;
import app.data.forecast.PlaceIndexComparator;
import app.util.UnitConverter;

import app.util.AppResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class AppPrefs {
    /**
     * Null until initPrefs runs. It is shared by every static method here and read directly by
     * LocationHelper and LocalityProvider.
     */
    public static SharedPreferences prefs;
    /**
     * Opened on first use by getDebugId, setDebugId, getFcmToken or setFcmToken, whichever runs
     * first.
     */
    public static SharedPreferences noBackupPrefs;

    public static final int[] OPTION_INDEXES = new int[] { 0, 1, 2 };

    public static String getDebugId(Context context) {
        if (noBackupPrefs == null)
            noBackupPrefs = context.getSharedPreferences("net.bravidex.darksky.PREF_EXCLUDED_FROM_BACKUP", Context.MODE_PRIVATE);

        String id = noBackupPrefs.getString("DebugID", null);
        if (id == null) {
            Random rand = new Random();

            // Keeps the low 48 bits of a random long and prints them as 12 upper-case hex digits,
            // zero-padded. For example, low bits 0xABC give 000000000ABC.
            id = String.format("%012X", (rand.nextLong() & 0x0000FFFFFFFFFFFFL));
            // Stored at once, so later calls return this same id instead of drawing a new random
            // one.
            setDebugId(context, id);
        }
        return id;
    }

    public static String getFcmToken(Context context) {
        if (noBackupPrefs == null)
            noBackupPrefs = context.getSharedPreferences("net.bravidex.darksky.PREF_EXCLUDED_FROM_BACKUP", Context.MODE_PRIVATE);

        return noBackupPrefs.getString("fcmToken", null);
    }

    public static void initPrefs(Context context) {
        // Only the first call opens the file. Later calls keep the existing instance, even when
        // given another Context.
        if (!isInitialized())
            prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static boolean isDoNotDisturb() {
        return prefs.getBoolean("DoNotDisturb", false);
    }

    public static void setStickyNotification(boolean value) {
        AppPrefs.putBoolean("StickyNotification", value);
    }

    public static int getDoNotDisturbStart() {
        return prefs.getInt("DoNotDisturbStart", 2300);
    }

    public static boolean isGovernmentAlerts() {
        return prefs.getBoolean("GovernmentAlerts", false);
    }

    public static boolean isMuteNotification() {
        return prefs.getBoolean("MuteNotification", false);
    }

    public static boolean isNextHourAlerts() {
        return prefs.getBoolean("NextHourAlerts", false);
    }

    public static int getNextHourThreshold() {
        return prefs.getInt("NextHourThreshold", 4);
    }

    public static GeoPlace getNotificationLocation() {
        String value = prefs.getString("NotificationLocation", null);
        // A null or empty stored string means no notification place and is reported as null.
        if (!TextUtils.isEmpty(value))
            return new GeoPlace(value);
        else
            return null;
    }

    public static ArrayList<GeoPlace> getSavedLocations() {
        // An absent key gives an empty set, so the result is an empty list.
        Set<String> cache = prefs.getStringSet("SavedLocations", new HashSet<>());

        ArrayList<GeoPlace> result = new ArrayList<>();
        for (String item : cache) {
            result.add(new GeoPlace(item));
        }

        // Set iteration order is arbitrary, so the list is put in PlaceIndexComparator order on
        // every read.
        Collections.sort(result,  new PlaceIndexComparator());

        return result;
    }

    public static ArrayList<GeoPlace> getSavedLocationsTabs() {
        Set<String> initialSet = new HashSet<>();
        // When the key was never written, the result is a one-element list holding an empty place
        // rather than an empty list.
        initialSet.add(GeoPlace.empty().toCacheString());

        Set<String> cache = prefs.getStringSet("SavedLocationsTabs", initialSet);

        ArrayList<GeoPlace> result = new ArrayList<>();
        for (String item : cache) {
            result.add(new GeoPlace(item));
        }

        Collections.sort(result,  new PlaceIndexComparator());

        return result;
    }

    public static ArrayList<GeoPlace> getSearchedWidgetLocations() {
        Set<String> cache = prefs.getStringSet("SearchedWidgetLocations", new HashSet<>());

        ArrayList<GeoPlace> result = new ArrayList<>();
        for (String item : cache) {
            result.add(new GeoPlace(item));
        }

        // Ordered with DescendingTimeComparator instead of by place index.
        Collections.sort(result,  new DescendingTimeComparator());

        return result;
    }

    public static boolean isStickyNotification() {
        return AppPrefs.prefs.getBoolean("StickyNotification", false);
    }

    public static int getStickyNotificationFormat() {
        return AppPrefs.prefs.getInt("StickyNotificationFormat", 0);
    }

    public static boolean isSubscribed() {
        return prefs.getBoolean("Subscribed", false);
    }

    public static String getUnits() {
        return prefs.getString("Units", "auto");
    }

    public static boolean isOptedIn() {
        // Unlike most getters here, this returns false instead of throwing when prefs is not yet
        // initialized.
        return prefs != null && prefs.getBoolean("OptedIn", false);
    }

    public static boolean isInitialized() {
        return prefs != null;
    }

    public static void setMuteNotification(boolean value) {
        AppPrefs.putBoolean("MuteNotification", value);
    }

    public static int getDoNotDisturbEnd() {
        return prefs.getInt("DoNotDisturbEnd", 700);
    }

    public static void setWidgetsRequireLocation(boolean value) {
        AppPrefs.putBoolean("WidgetsRequireLocation", value);
    }

    @SuppressLint("ApplySharedPref")
    public static void setFcmToken(Context context, String value) {
        if (noBackupPrefs == null)
            noBackupPrefs = context.getSharedPreferences("net.bravidex.darksky.PREF_EXCLUDED_FROM_BACKUP", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = noBackupPrefs.edit();
        editor.putString("fcmToken", value);
        editor.commit();
    }

    public static void setNotificationLocation(GeoPlace data) {
        // Passing null to putString removes the key, which getNotificationLocation then reads back
        // as null.
        AppPrefs.putString("NotificationLocation", data == null ? null : data.toCacheString());
    }

    public static void setLaunchToAlerts(boolean value) {
        AppPrefs.putBoolean("LaunchToAlerts", value);
    }

    public static int getDefaultMap() {
        return prefs.getInt("default_map", 0);
    }

    @SuppressLint("ApplySharedPref")
    public static void setDebugId(Context context, String value) {
        if (noBackupPrefs == null)
            noBackupPrefs = context.getSharedPreferences("net.bravidex.darksky.PREF_EXCLUDED_FROM_BACKUP", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = noBackupPrefs.edit();
        editor.putString("DebugID", value);
        editor.commit();
    }

    public static void setUnits(String value) {
        // The lookup in UNIT_SYSTEMS uses the lower-cased form, and a null argument throws
        // NullPointerException.
        value = value.toLowerCase();
        if (Arrays.asList(UnitConverter.UNIT_SYSTEMS).contains(value))
            UnitConverter.currentSystem = value;

        // A value not found in UNIT_SYSTEMS leaves currentSystem unchanged, and that existing
        // system is what gets compared and stored. Example: setUnits("xyz") with currentSystem
        // "auto" and stored "auto" writes nothing.
        String newUnits = UnitConverter.currentSystem;
        String oldUnits = getUnits();

        // Writes only when the value is non-empty and differs from the stored one, which saves a
        // commit.
        if (!TextUtils.isEmpty(newUnits) && !newUnits.equals(oldUnits)) {
            putString("Units", newUnits);
        }
    }

    public static void setDailySummary(boolean value) {
        // On enable, the stored time is written back, or 730 when absent, so the key is present
        // once the summary is on. Disabling leaves the time as it was.
        if (value)
            putInt("DailySummaryTime", prefs.getInt("DailySummaryTime", 730));
        putBoolean("DailySummary", value);
    }

    public static void setSavedLocations(ArrayList<GeoPlace> value) {
        // Places with equal cache strings collapse into one entry. List order is lost here and
        // comes back from PlaceIndexComparator on read.
        Set<String> cache = new HashSet<>();
        for (GeoPlace data : value)
            cache.add(data.toCacheString());

        putStringSet("SavedLocations", cache);
    }

    public static boolean isDailySummary() {
        return prefs.getBoolean("DailySummary", false);
    }

    public static void setDoNotDisturb(boolean value) {
        putBoolean("DoNotDisturb", value);
    }

    public static void setSavedLocationsTabs(ArrayList<GeoPlace> value) {
        Set<String> cache = new HashSet<>();
        for (GeoPlace data : value)
            cache.add(data.toCacheString());

        putStringSet("SavedLocationsTabs", cache);
    }

    public static void addSavedLocation(GeoPlace value) {
        ArrayList<GeoPlace> locations = getSavedLocations();
        // Uses GeoPlace equality, and nothing is written when an equal place is already in the
        // list.
        if (!locations.contains(value)) {
            locations.add(value);
            setSavedLocations(locations);
        }
    }

    public static void removeSavedLocationTab(GeoPlace value) {
        ArrayList<GeoPlace> locations = getSavedLocationsTabs();
        // Removes only the first equal element. The list is rewritten even when nothing matched.
        locations.remove(value);
        setSavedLocationsTabs(locations);
    }

    /** Recent searches, for the forecast tab when no saved place is left. */
    public static ArrayList<GeoPlace> getFallbackLocations() {
        return getSavedLocations();
    }

    /** A removed place stops being the notification place. */
    public static void clearLocationData(GeoPlace value) {
        // Matching uses GeoPlace.isSame rather than equals, and a null stored place is passed to
        // isSame as well.
        if (GeoPlace.isSame(value, getNotificationLocation())) {
            setNotificationLocation(null);
        }
    }

    /** No setting turns the reload of shown forecasts off. */
    public static boolean shouldReloadForecasts() {
        return true;
    }

    public static void setWidgetUpdateInterval(long value) {
        AppPrefs.putLong("WidgetUpdateInterval", value);
    }

    @SuppressLint("ApplySharedPref")
    public static void setLastLocation(double latitude, double longitude) {
        // Each coordinate is rounded by AppResources.roundCoordinate, narrowed to float and
        // written in its own commit. LocationHelper reads both back with 0 as the default.
        float latitudeValue = (float) AppResources.roundCoordinate(latitude);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putFloat("last_latitude", latitudeValue);
            editor.commit();
        }
        float longitudeValue = (float) AppResources.roundCoordinate(longitude);
        SharedPreferences.Editor longitudeEditor = prefs.edit();
        if (longitudeEditor != null) {
            longitudeEditor.putFloat("last_longitude", longitudeValue);
            longitudeEditor.commit();
        }
    }

    public static int getAppTheme() {
        // The default is 2 on API 29 (Android 10) and later, and 0 below that.
        int initialTheme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 2 : 0;
        return prefs.getInt("AppTheme", initialTheme);
    }

    //region ApplySharedPref
    @SuppressLint("ApplySharedPref")
    public static void putBoolean(String key, boolean value) {
        // commit writes synchronously. Its success result is ignored here and in the helpers
        // below.
        prefs.edit().putBoolean(key, value).commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
            editor.putLong(key, value).commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
            editor.putInt(key, value).commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
            editor.putString(key, value).commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void putStringSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
            editor.putStringSet(key, value).commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        // Removing a key that is not stored changes nothing.
        if (editor != null)
            editor.remove(key).commit();
    }
    //endregion
}
