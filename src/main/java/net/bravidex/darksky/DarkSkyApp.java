/*
 * Runs once per process start to prepare shared state before any screen runs. It initializes
 * preferences first, since every later step reads them, then caches the version, unit system,
 * clock format, notification counter and subscription flag in static fields, marks upgrades, moves
 * an old debug id, fetches a push token when none is stored and creates notification channels.
 */
package net.bravidex.darksky;

import app.util.UnitConverter;
import app.notify.WeatherNotifier;
import app.cache.AppPrefs;
import app.cache.DebugSettings;
import app.cache.RequestCounter;
import app.forecast.NotificationRegisterTask;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.util.AppResources;


import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DarkSkyApp extends Application  {
  public static boolean subscribed;
  /** Set when this start follows an upgrade; the launcher then shows what's new. */
  public static boolean upgraded;
  public static long subscriptionTime;
  public static String appVersion;
  public static String priceString;
  public static DebugSettings debugSettings;
  public static Context appContext;
  // Extra query parameters sent with each forecast request.
  public static String requestOptions = "lang=" + Locale.getDefault().getLanguage();
  public static final boolean jobSchedulerSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

  // Push notifications are a subscription feature and need an alert type turned on.
  public static boolean notificationsEnabled() {
    return subscribed && (AppPrefs.isNextHourAlerts() || AppPrefs.isGovernmentAlerts());
  }

  public static DebugSettings getDebugSettings() {
    // Built lazily from AppPrefs.prefs, so it must not be called before onCreate has run
    // initPrefs.
    if (debugSettings == null) {
      debugSettings = new DebugSettings(AppPrefs.prefs);
    }
    return debugSettings;
  }
  
  @SuppressLint("ApplySharedPref")
  @Override
  public void onCreate() {
    super.onCreate();
    appContext = this;

    AppPrefs.initPrefs(this);

    String version;
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Exception e) {
      version = "";
    }
    appVersion = version;
    version = appVersion;
    String prevVersion = AppPrefs.prefs.getString("Version", null);
    if (prevVersion == null) {
      AppPrefs.putString("Version", version);
    } else if (!version.equals(prevVersion)) {
      AppPrefs.putString("Version", version);
    }

    String units = AppPrefs.getUnits();
    List<String> unitSystems = Arrays.asList(UnitConverter.UNIT_SYSTEMS);
    // A stored unit name that is not in UNIT_SYSTEMS leaves UnitConverter.currentSystem unchanged.
    if (unitSystems.contains(units)) {
      UnitConverter.currentSystem = units;
    }
    UnitConverter.use24HourClock = DateFormat.is24HourFormat(this);

    int lastId = AppPrefs.prefs.getInt("LastNotificationId", 1);
    // Seeds the shared request counter from the saved id, starting at 1 when none is stored.
    RequestCounter.counter.set(lastId);

    subscribed = AppPrefs.isSubscribed();

    int currentVersion = AppPrefs.prefs.getInt("VersionCode", 0);
    int latestVersion = 292;
    // Runs once for each upgrade to code 292.
    if  (currentVersion < latestVersion) {
      AppPrefs.putInt("VersionCode", latestVersion);
      // A stored code of 0 writes 292 without flagging an upgrade; a stored 291 writes 292 and
      // sets upgraded; at 292 or above nothing happens.
      upgraded = currentVersion != 0;
    }
    
    String oldDebugId = AppPrefs.prefs.getString("DebugID", null);
    if (oldDebugId != null) {
      // The old key is removed synchronously with commit before the id is saved through
      // setDebugId; commit is what the ApplySharedPref suppression covers.
      AppPrefs.prefs.edit().remove("DebugID").commit();
      AppPrefs.setDebugId(this, oldDebugId);
    }
    
    // Firebase is asked for a token only when none is saved and a FirebaseApp exists; the result
    // is handled on the background executor, and the token is registered with the server only
    // under the same test as notificationsEnabled.
    if (TextUtils.isEmpty(AppPrefs.getFcmToken(this)) 
        && !FirebaseApp.getApps(this).isEmpty()) {
      FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(AppResources.backgroundExecutor(), task -> {
        if (task.isSuccessful()) {
          InstanceIdResult result = task.getResult();
          String token = result.getToken();
          AppPrefs.setFcmToken(this, token);
          if (subscribed && (AppPrefs.isNextHourAlerts() || AppPrefs.isGovernmentAlerts())) {
            NotificationRegisterTask task2 = new NotificationRegisterTask(this, token);
            task2.sendSubscription();
          }
        }
      });
    }

    WeatherNotifier.createNotificationChannels(this);
  }
}
