/*
 * Runs as a background worker that receives colon-separated request strings as intent data (for
 * example "initialize:units", "alarm:timer" or "widget:NextHourWidget:enable") and turns them into
 * forecast loads, widget broadcasts, sticky and one-off notifications, and location and pressure
 * reports. Location, the current forecast, a per-place forecast cache, enabled widget names and
 * alarm bookkeeping live in static fields, so they persist across intents for as long as the
 * process lives. onHandleIntent runs a setup pass first whenever the service is not yet
 * initialized or an initialize request arrives: it cancels every tracked alarm, counts placed
 * widgets, and schedules the timer, widget, daily-summary and custom-alert alarms. An incoming
 * "alarm:" request is acted on only if its exact string is still a key in scheduledAlarms, and
 * most work paths call updateLocation first so latitude, longitude and locationChanged are current
 * before forecasts load.
 */
package net.bravidex.darksky.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.bravidex.darksky.R;
import net.bravidex.darksky.a.AlertRule;
import net.bravidex.darksky.a.Forecast;
import net.bravidex.darksky.a.PlaceKey;
import net.bravidex.darksky.a.Settings;
import net.bravidex.darksky.a.Units;
import net.bravidex.darksky.a.WidgetForecast;
import net.bravidex.darksky.c.LocationProvider;
import net.bravidex.darksky.c.PressureSensor;
import net.bravidex.darksky.d.Analytics;
import net.bravidex.darksky.e.GeocodeHelper;
import net.bravidex.darksky.f.DateUtils;
import net.bravidex.darksky.f.Notifications;
import net.bravidex.darksky.f.TimeFormatter;
import net.bravidex.darksky.f.WidgetUpdater;
import net.bravidex.darksky.receivers.AlarmReceiver;
import net.bravidex.darksky.widgets.ClockWidget;
import net.bravidex.darksky.widgets.DaySummaryWidget;
import net.bravidex.darksky.widgets.HorizontalTimelineWidget;
import net.bravidex.darksky.widgets.NextHourWidget;
import net.bravidex.darksky.widgets.WeekWidget;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so the blocking
 * polls in updateLocation and onTimerAlarm hold up later requests for up to ten seconds each.
 */
public class DarkSkyService extends IntentService {
    /**
     * Set only at the end of the setup block in onHandleIntent; while false, the next intent of
     * any type runs that setup first.
     */
    public static boolean initialized = false;
    /**
     * Copied from Settings during setup; it gates widget registration, widget requests and every
     * alarm type except "timer".
     */
    static boolean hasAccess = false;
    /**
     * Cleared at the start of each updateLocation call and set only when the new fix is more than
     * 200 m from the previous point.
     */
    private static boolean locationChanged;
    /**
     * Forecast for the device location, replaced only by a successful load, so a failed refresh
     * keeps the older one.
     */
    public static Forecast currentForecast;
    public static String currentLocationName;
    /**
     * Holds the location provider's message or a permission/disabled message; widgets and the
     * sticky notification show it when there is no forecast.
     */
    public static String errorMessage;

    /**
     * Wall-clock time of the last pressure report, limiting reports to one per hour.
     */
    private static long lastPressureSample = 0;

    /**
     * -999 marks that no temperature has been posted yet, so the first real value always differs
     * and triggers a post.
     */
    private static int lastNotifiedTemperature = -999;

    /**
     * Zero in both coordinates means no usable location; forecast loads for the device location
     * are skipped in that state.
     */
    private static double latitude = 0, longitude = 0;
    /**
     * The 200 m movement test in updateLocation measures from these values, not from latitude and
     * longitude.
     */
    private static double previousLatitude = 0, previousLongitude = 0;

    public DarkSkyService() {
        // The name is handed to IntentService, which uses it for its worker thread.
        super("DarkSkyService");
    }

    /**
     * Keys are full alarm URI strings such as "alarm:timer" or "alarm:notification:0705"; values
     * are the wall-clock time the alarm was last handled, or 0 right after scheduling so the first
     * firing passes the ten-minute repeat checks.
     */
    private static Map<String, Long> scheduledAlarms = new HashMap<>();
    /**
     * Cache for widgets pinned to a saved place, filled only by updateWidgets; the device-location
     * forecast is kept separately in currentForecast.
     */
    public static HashMap<PlaceKey, Forecast> forecastCache = new HashMap<>();

    /**
     * Widget kind names; setup fills it from placed widgets, and "widget" requests add or remove
     * their second segment.
     */
    private static Set<String> enabledWidgets = new HashSet<>();
    /**
     * Period of the currently scheduled widget alarm, or 0 when none is scheduled; refreshWidgets
     * does nothing while it is 0.
     */
    private static long widgetAlarmInterval = 0;

    /**
     * Stays null until registerGcm fetches a token; onTimerAlarm only reports location once it is
     * set.
     */
    private static String gcmToken;
    private static final String[] topics = {"global"};

    /**
     * Picks a period from the highest-priority widget kind present; the argument matters only when
     * a NextHourWidget is enabled. For example, NextHourWidget with 140000 gives 140 s, with 0
     * gives one hour; only WeekWidget gives three hours; no widgets gives one hour.
     */
    private static long intervalForWidgets(long widgetUpdateInterval) {
        if (enabledWidgets.contains("NextHourWidget"))
            return widgetUpdateInterval > 0 ? widgetUpdateInterval : 60 * 60 * 1000;
        else if (enabledWidgets.contains("DaySummaryWidget") || enabledWidgets.contains("ClockWidget") || enabledWidgets.contains("HorizontalTimelineWidget"))
            return 60 * 60 * 1000;
        else if (enabledWidgets.contains("WeekWidget"))
            return 180 * 60 * 1000;

        return 60 * 60 * 1000;
    }

    /**
     * Chooses how often the next-hour widgets should refresh from the precipitation outlook: 140 s
     * while precipitation is active, 10 min if either of the first two hours exceeds 0.08, 20 min
     * if any of the first ten hours exceeds 0.005, otherwise one hour.
     */
    private static long refreshIntervalFor(Forecast forecast) {
        // With no forecast the next check comes in 20 minutes.
        if (forecast == null)
            return 20 * 60 * 1000;

        try {
            if (forecast.hasActivePrecipitation())
                return 140 * 1000;

            if (forecast.hourly[0].precipIntensity > 0.08 || forecast.hourly[1].precipIntensity > 0.08)
                return 10 * 60 * 1000;
        }
        catch (Exception e) {
            // A failure while reading the first two hours falls back to 20 minutes.
            return 20 * 60 * 1000;
        }

        try {
            // With only five hourly entries and none above 0.005, reading index 5 throws and the
            // catch below returns one hour; a wet hour found before the end still returns 20
            // minutes.
            for (int i = 0; i < 10; i++)
                if (forecast.hourly[i].precipIntensity > 0.005)
                    return 20 * 60 * 1000;
        }
        catch (Exception e) {
            return 60 * 60 * 1000;
        }

        return 60 * 60 * 1000;
    }

    /**
     * Every alarm uses request code 0 and no flags, so PendingIntents are told apart only by the
     * data URI; an Intent with an equal URI yields the same PendingIntent, which is what lets
     * cancel and reschedule find an existing alarm.
     */
    private static PendingIntent alarmIntent(Context context, Uri uri) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setData(uri);
        return PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
    }

    /**
     * Loads a forecast either through the cache directory (useLocalStorage true, used for the
     * device location) or directly (pinned widget places); any exception is logged to Crashlytics
     * and, like an invalid result, yields null, which callers treat as a failed load.
     */
    private Forecast loadForecast(double latitude, double longitude, String context, boolean useLocalStorage) {
        Forecast newForecast = null;
        try {
            if (useLocalStorage)
                newForecast = new Forecast(getCacheDir(), latitude, longitude, context);
            else
                newForecast = new Forecast(latitude, longitude, context);
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            Object[] array = new Object[] {context, useLocalStorage};
        }

        if ((newForecast == null) || !newForecast.isValid())
            return null;

        return newForecast;
    }

    /**
     * Runs on each timer alarm after updateLocation: refreshes the sticky notification, reports
     * the new location only when the device moved, a token exists and an alert type is enabled,
     * and samples pressure at most once per hour.
     */
    private void onTimerAlarm() {
        if (Settings.isStickyNotificationEnabled())
            showStickyNotification();

        if (locationChanged && gcmToken != null && (Settings.isPrecipitationAlertEnabled() || Settings.isSevereAlertEnabled()))
            updateLocationName();

        // Pressure analytics

        if (Settings.isPressureReportingEnabled()) {
            PressureSensor pressureSensor = new PressureSensor(this);

            if (pressureSensor.sensor != null) {
                long currentTimeMillis = System.currentTimeMillis();

                // The hour is measured from the previous sample's start time, not from when its
                // report finished.
                if (currentTimeMillis - lastPressureSample >= (60*60*1000)) {
                    // The sensor listener fills pressure asynchronously; this thread polls every
                    // 200 ms for up to 10 s and reports whatever value is present, 0 if no reading
                    // arrived in time.
                    pressureSensor.listening = true;
                    pressureSensor.sensorManager.registerListener(pressureSensor, pressureSensor.sensor, SensorManager.SENSOR_DELAY_NORMAL);

                    final long deadline = currentTimeMillis + 10000;
                    while (System.currentTimeMillis() < deadline && pressureSensor.pressure == 0)
                        waitBriefly();

                    Analytics.reportPressure(latitude, longitude, pressureSensor.pressure, Settings.getUserId(getApplicationContext()));

                    // Stored even when the reading was 0, so a missed reading still waits a full
                    // hour before retrying.
                    lastPressureSample = currentTimeMillis;
                }
            }
        }
    }

    /**
     * Sets the widget alarm from the widget mix alone (no forecast input): with widgets present
     * the period is at least one hour, with none it is 0, which cancels the alarm.
     */
    private static void scheduleWidgetAlarm(Context context) {
        long widgetUpdateInterval = 0;

        if (!enabledWidgets.isEmpty())
            widgetUpdateInterval = intervalForWidgets(0);

        scheduleWidgetUpdate(context, widgetUpdateInterval);
    }

    /**
     * Schedules a repeating daily wall-clock alarm at hour:minute. At 14:30 a target of 07:30 is
     * moved to tomorrow, while 14:30 itself stays today; seconds and milliseconds are kept from
     * now, so an equal-minute target can land slightly in the past, and AlarmManager then fires it
     * right away.
     */
    private static void scheduleDailyAlarm(Context context, int hour, int minute, String name) {
        Uri uri = alarmUri(name);
        PendingIntent alarmIntent = alarmIntent(context, uri);

        Calendar alarmTime = Calendar.getInstance();
        int currentHour = alarmTime.get(Calendar.HOUR_OF_DAY);
        int currentMinute = alarmTime.get(Calendar.MINUTE);

        if ((currentHour > hour) || (currentHour == hour && currentMinute > minute))
            alarmTime.add(Calendar.DATE, 1);

        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, minute);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP follows wall-clock time and wakes the device; re-setting with an equal
        // PendingIntent replaces the previous alarm of that name.
        am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

        Object[] obj = new Object[] {hour, minute};
        // A value of 0 makes currentTimeMillis minus the stored time huge, so the first firing
        // passes the ten-minute repeat guard.
        scheduledAlarms.put(uri.toString(), 0L);
    }

    /**
     * Skips rescheduling when the period is unchanged, so an existing widget alarm keeps its
     * current timing instead of restarting.
     */
    private static void scheduleWidgetUpdate(Context context, long widgetUpdateInterval) {
        if (widgetUpdateInterval != widgetAlarmInterval) {
            scheduleRepeating(context, widgetUpdateInterval, "widget");
            widgetAlarmInterval = widgetUpdateInterval;
        }
    }

    /**
     * A positive period starts the alarm one second from now on the elapsed-time clock and repeats
     * every period plus 11 s (10 minutes gives 611000 ms); zero or less cancels it and forgets the
     * name.
     */
    public static void scheduleRepeating(Context context, long refreshInterval, String name) {
        Uri uri = alarmUri(name);
        PendingIntent alarmIntent = alarmIntent(context, uri);

        if (refreshInterval > 0) {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, 11000 + refreshInterval, alarmIntent);

            Object[] array = new Object[] {name, refreshInterval};
            scheduledAlarms.put(uri.toString(), 0L);
        }
        else {
            cancelAlarm(context, alarmIntent);
            scheduledAlarms.remove(uri.toString());
        }
    }

    private static void cancelAlarm(Context context, PendingIntent alarmIntent) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent);
    }

    /**
     * The message becomes the intent's data URI; onHandleIntent reads it back with getDataString
     * and splits it on ':'.
     */
    public static void requestUpdate(Context context, String message) {
        Intent intent = new Intent(context, DarkSkyService.class);
        intent.setData(Uri.parse(message));
        context.startService(intent);
    }

    /**
     * Adds widgetName to enabledWidgets only when at least one instance of that widget class is
     * placed; nothing is ever removed here.
     */
    private void registerWidgetIfPresent(Class widgetClass, String widgetName) {
        Application context = getApplication();
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetClass));

        if ((ids != null) && (ids.length > 0)) {
            enabledWidgets.add(widgetName);
            Object[] obj = new Object[] {ids.length, widgetName};
        }
    }

    /**
     * Checks every custom alert rule whose alarm key starts with alertType (the HHMM segment of
     * the firing alarm) against the next 24 hours and posts one notification that joins all
     * triggered rules' messages.
     */
    private void checkCustomAlerts(String alertType) {
        List<AlertRule> alertRules = Settings.getCustomAlerts();
        if (alertRules.size() == 0)
            return;

        // The result is ignored: when no reload is needed or it fails, the existing forecast is
        // used as is.
        refreshCurrentForecast(60 * 60 * 1000, "custom");
        if (currentForecast == null)
            return;

        Context context = getApplicationContext();
        String customAlertMessage = "";
        Forecast forecast = currentForecast;
        AlertRule alertRule;

        for (int i = 0; i < alertRules.size(); i++) {
            alertRule = alertRules.get(i);
            if (!alertRule.getAlarmKey().startsWith(alertType))
                continue;

            // Reset on each run so firstHour, peakHour and peakValue reflect only the current
            // forecast.
            alertRule.triggered = false;
            boolean temperatureAlertFound;

            // Snowfall starts at hour 1 and compares the high end of each hourly range with the
            // threshold. With threshold 1 and highs 1.5 at hour 2, 2.0 at hour 3 and 1.2 at hour
            // 8, first is 2, peak is 3, and hour 8 (5 h after the peak) ends the scan.
            if (alertRule.property.equals("snowfall")) {
                final int maxAlertHours = 4;
                int hourCount = Math.min(24, forecast.hourly.length);

                for (int j = 1; j < hourCount; j++) {
                    double[] precipitation = forecast.snowfallRange(j);

                    if (precipitation != null && precipitation[1] > alertRule.threshold) {
                        if (!alertRule.triggered) {
                            alertRule.firstHour = j;
                            alertRule.peakHour = alertRule.firstHour;

                            alertRule.peakValue = precipitation[1];
                            alertRule.peakLowValue = precipitation[0];

                            alertRule.triggered = true;
                        }
                        else if (precipitation[1] > alertRule.peakValue) {
                            alertRule.peakHour = j;

                            alertRule.peakValue = precipitation[1];
                            alertRule.peakLowValue = precipitation[0];
                        }
                        else if (j - alertRule.peakHour > maxAlertHours)
                            break;
                    }
                }

                temperatureAlertFound = alertRule.triggered;
            }
            else {
                // Other properties use the rule's direction and timeOfDay; a value that is neither
                // "above" nor "night"/"day" means below and any time respectively.
                boolean above = alertRule.direction.equals("above");
                boolean onlyAtNight = alertRule.timeOfDay.equals("night");
                boolean onlyDuringDay = alertRule.timeOfDay.equals("day");

                int hourCount = Math.min(24, forecast.hourly.length);
                double[] temperatures = forecast.hourlyValues(alertRule.property, hourCount, false);

                // Today's sunrise and sunset hours are applied to all 24 hours scanned, including
                // hours that fall on the next day.
                Date sunriseTime = new Date(forecast.daily[0].sunriseTime);
                Date sunsetTime = new Date(forecast.daily[0].sunsetTime);

                int sunriseHour = DateUtils.hourOf(sunriseTime, forecast.timeZone);
                int sunsetHour = DateUtils.hourOf(sunsetTime, forecast.timeZone);

                // Only the first run of hours matching the day/night restriction is checked
                boolean conditionMatchFound = false;
                for (int j = 0; j < hourCount; j++) {
                    double temperature = temperatures[j];

                    Date date = new Date(forecast.hourly[j].time);
                    int hour = DateUtils.hourOf(date, forecast.timeZone);

                    // With sunrise at 6:40 (hour 6) and sunset at 19:10 (hour 19), hours 0 to 6
                    // and 20 to 23 count as night and 7 to 19 as day.
                    boolean nightHour = hour <= sunriseHour || (hour > sunsetHour);
                    // A day-only rule checked from 22:00 skips the night hours, checks 07:00 to
                    // 19:00, then stops at 20:00.
                    if ((onlyDuringDay && nightHour) || (onlyAtNight && !nightHour)) {
                        if (conditionMatchFound)
                            break;
                        continue;
                    }

                    conditionMatchFound = true;

                    // For "above" the peak is the highest value over the threshold, for "below"
                    // the lowest under it; firstHour is the earliest qualifying hour.
                    if (above && (temperature > alertRule.threshold)) {
                        if (!alertRule.triggered || (temperature > alertRule.peakValue)) {
                            if (!alertRule.triggered) {
                                alertRule.firstHour = j;
                                alertRule.triggered = true;
                            }

                            alertRule.peakHour = j;
                            alertRule.peakValue = temperature;
                        }
                    }
                    else if (!above && (temperature < alertRule.threshold))
                        if (!alertRule.triggered || (temperature < alertRule.peakValue)) {
                            if (!alertRule.triggered) {
                                alertRule.firstHour = j;
                                alertRule.triggered = true;
                            }

                            alertRule.peakHour = j;
                            alertRule.peakValue = temperature;
                        }
                }

                temperatureAlertFound = alertRule.triggered;
            }

            if (temperatureAlertFound) {
                boolean isSnowfallAlert = "snowfall".equals(alertRule.property);
                String messageFormat = "";

                // The time shown in the message is that of the peak hour.
                String displayTime = TimeFormatter.formatHour(context, DateUtils.hourOf(new Date(forecast.hourly[alertRule.peakHour].time), forecast.timeZone), false);
                String temperatureString;
                if (isSnowfallAlert)
                    temperatureString = String.format(Locale.US, "%.0f-", alertRule.peakLowValue) + AlertRule.formatValue("snowfall", alertRule.peakValue);
                else
                    temperatureString = AlertRule.formatValue(alertRule.property, alertRule.peakValue);

                String currentTemperatureDescription = alertRule.getDescription(context);

                String alertThresholdString = AlertRule.formatValue(alertRule.property, alertRule.threshold);

                String alertExceededTime = "";
                // Hour 0 is the current hour, so a start-time prefix is added only when the
                // condition begins later.
                if (alertRule.firstHour > 0)
                    alertExceededTime = context.getString(
                            R.string.custom_notification_alert_prepend,
                            TimeFormatter.formatHour(context, DateUtils.hourOf(new Date(forecast.hourly[alertRule.firstHour].time), forecast.timeZone), false));

                // Each branch picks the string resource for the rule's time of day and kind and
                // passes the same four arguments in the same order; unknown timeOfDay values use
                // the any-time strings.
                switch (alertRule.timeOfDay) {
                    case "day":
                        if (isSnowfallAlert)
                            messageFormat = context.getString(R.string.custom_notification_alert_day_snowfall, currentTemperatureDescription, alertThresholdString, temperatureString, displayTime);
                        else if ("above".equals(alertRule.direction))
                            messageFormat = context.getString(R.string.custom_notification_alert_day_above, currentTemperatureDescription, alertThresholdString, temperatureString, displayTime);
                        else
                            messageFormat = context.getString(R.string.custom_notification_alert_day_below, currentTemperatureDescription, alertThresholdString, temperatureString, displayTime);
                        break;

                    case "night":
                        if (isSnowfallAlert)
                            messageFormat = context.getString(R.string.custom_notification_alert_night_snowfall, currentTemperatureDescription, alertThresholdString, temperatureString, displayTime);
                        else if ("above".equals(alertRule.direction))
                            messageFormat = context.getString(R.string.custom_notification_alert_night_above, currentTemperatureDescription, alertThresholdString, temperatureString, displayTime);
                        else
                            messageFormat = context.getString(R.string.custom_notification_alert_night_below, currentTemperatureDescription, alertThresholdString, temperatureString, displayTime);
                        break;

                    case "any":
                    default:
                        if (isSnowfallAlert)
                            messageFormat = context.getString(R.string.custom_notification_alert_snowfall, currentTemperatureDescription, alertThresholdString, temperatureString, displayTime);
                        else if ("above".equals(alertRule.direction))
                            messageFormat = context.getString(R.string.custom_notification_alert_above, currentTemperatureDescription, alertThresholdString, temperatureString, displayTime);
                        else
                            messageFormat = context.getString(R.string.custom_notification_alert_below, currentTemperatureDescription, alertThresholdString, temperatureString, displayTime);
                        break;
                }

                messageFormat = alertExceededTime + messageFormat;

                // Requires a non-empty message; charAt(0) throws on an empty string.
                messageFormat = Character.toUpperCase(messageFormat.charAt(0)) + messageFormat.substring(1);

                // Each message is preceded by a space, and the substring(1) below drops the
                // leading one, so two triggered rules become "A B".
                customAlertMessage += " " + messageFormat;
            }
        }

        if (!customAlertMessage.isEmpty())
            Notifications.showNotification(this, R.drawable.darkskylogo_small_white_48, "Alert", customAlertMessage.substring(1), null);
    }

    // Returns true only when a new forecast was loaded
    private boolean refreshCurrentForecast(long maxAge, String context) {
        // The reload condition: the device moved, or the forecast is older than maxAge (with no
        // forecast, its age counts as the current epoch time, which is always larger), and a
        // location is known. A 30-minute-old forecast with maxAge of one hour and no move is kept,
        // and false is returned.
        boolean result = true;

        if ((locationChanged || (currentForecast != null ? currentForecast.getAge() : System.currentTimeMillis()) > maxAge) && latitude != 0 && longitude != 0) {
            Object[] array = new Object[] {maxAge, context};
            Forecast forecast = loadForecast(latitude, longitude, context, true);

            if (forecast != null) {
                currentForecast = forecast;
                return result;
            }
        }

        return false;
    }

    /**
     * Builds one WidgetForecast per widget ID into forecastData, using the cached forecast for
     * widgets pinned to a place and currentForecast for the rest, and returns false if any load in
     * this pass failed.
     */
    private boolean updateWidgets(ArrayList<WidgetForecast> forecastData, int[] widgetIDs, long maxForecastAge, String context) {
        boolean result = true;

        for (int widgetID : widgetIDs) {
            PlaceKey placeKey = Settings.getWidgetLocation(widgetID);

            if (placeKey != null) {
                Forecast savedForecast = forecastCache.get(placeKey);
                Forecast widgetForecast = savedForecast;
                // A missing or stale cached forecast is reloaded; on failure the stale one is
                // still used, and null only when there was none.
                if (savedForecast == null || savedForecast.getAge() > maxForecastAge) {
                    widgetForecast = loadForecast(placeKey.latitude, placeKey.longitude, context, false);
                    result &= widgetForecast != null;

                    if (widgetForecast != null)
                        forecastCache.put(placeKey, widgetForecast);
                    else
                        widgetForecast = savedForecast;
                }

                // During "widget initialize" every pinned widget gets an entry even with a null
                // forecast.
                if (widgetForecast != null || "widget initialize".equals(context)) {
                    WidgetForecast forecast = new WidgetForecast(widgetID, widgetForecast, placeKey.name, false);
                    forecastData.add(forecast);
                }
            } else {
                if (latitude != 0 && longitude != 0) {
                    boolean locationDidChange = false;

                    // locationChanged alone does not force a reload; the new point must also be
                    // far from where the current forecast was fetched, as judged by
                    // DateUtils.isFarApart.
                    if (locationChanged) {
                        if (currentForecast != null)
                            locationDidChange = DateUtils.isFarApart(currentForecast.latitude, currentForecast.longitude, latitude, longitude);
                        else
                            locationDidChange = true;
                    }

                    if (currentForecast == null || currentForecast.getAge() > maxForecastAge || locationDidChange) {
                        Forecast forecast = loadForecast(latitude, longitude, context, true);
                        result &= forecast != null;

                        if (forecast != null)
                            currentForecast = forecast;

                        // The name is geocoded again when the device moved, when there is none, or
                        // when it still equals the fixed current-location label string.
                        if (locationDidChange || currentLocationName == null || "Текущее местоположение".equals(currentLocationName))
                            currentLocationName = GeocodeHelper.getLocationName(new Geocoder(getApplicationContext(), Locale.getDefault()), new LatLng(latitude, longitude), true);
                    }
                    else if (currentLocationName == null || "Текущее местоположение".equals(currentLocationName))
                        currentLocationName = GeocodeHelper.getLocationName(new Geocoder(getApplicationContext(), Locale.getDefault()), new LatLng(latitude, longitude), true);
                }

                // An entry carries errorMessage only when there is no forecast; without a
                // forecast, error or initialize context, the widget gets no entry.
                if (currentForecast != null || "widget initialize".equals(context) || errorMessage != null) {
                    String message = (currentForecast == null) ? errorMessage : null;
                    WidgetForecast forecast = new WidgetForecast(widgetID, currentForecast, currentLocationName, message);
                    forecastData.add(forecast);
                }
            }
        }

        return result;
    }

    /**
     * Geocodes the current coordinates into currentLocationName, then reports them with the token
     * and user ID; it runs even when both coordinates are 0.
     */
    private void updateLocationName() {
        currentLocationName = GeocodeHelper.getLocationName(new Geocoder(getApplicationContext(), Locale.getDefault()), new LatLng(latitude, longitude), true);
        Analytics.reportLocation(gcmToken, latitude, longitude, currentLocationName, Settings.getUserId(getApplicationContext()));
    }

    /**
     * Runs updateWidgets for each of the five widget classes in a fixed order and broadcasts each
     * non-empty list under that class's action with a "widgets" extra, then reschedules the widget
     * alarm from the next-hour widgets' forecasts.
     */
    private void updateAllWidgets(long maxForecastAge, String context) {
        boolean allDataLoaded = true;

        // WeekWidget
        int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplication(), WeekWidget.class));
        ArrayList<WidgetForecast> widgetForecasts = new ArrayList<>();
        allDataLoaded &= updateWidgets(widgetForecasts, ids, maxForecastAge, context);

        if (widgetForecasts.size() > 0) {
            Intent broadcastIntent = new Intent("net.bravidex.darksky.WEEK_WIDGET_FORECAST_UPDATED");
            broadcastIntent.putParcelableArrayListExtra("widgets", widgetForecasts);
            getApplicationContext().sendBroadcast(broadcastIntent);
        }

        // DaySummaryWidget
        ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplication(), DaySummaryWidget.class));
        widgetForecasts = new ArrayList<>();
        allDataLoaded &= updateWidgets(widgetForecasts, ids, maxForecastAge, context);

        if (widgetForecasts.size() > 0) {
            Intent broadcastIntent = new Intent("net.bravidex.darksky.DAY_WIDGET_FORECAST_UPDATED");
            broadcastIntent.putParcelableArrayListExtra("widgets", widgetForecasts);
            getApplicationContext().sendBroadcast(broadcastIntent);
        }

        // ClockWidget
        ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplication(), ClockWidget.class));
        widgetForecasts = new ArrayList<>();
        allDataLoaded &= updateWidgets(widgetForecasts, ids, maxForecastAge, context);

        if (widgetForecasts.size() > 0) {
            Intent broadcastIntent = new Intent("net.bravidex.darksky.CLOCK_WIDGET_FORECAST_UPDATED");
            broadcastIntent.putParcelableArrayListExtra("widgets", widgetForecasts);
            getApplicationContext().sendBroadcast(broadcastIntent);
        }

        // NextHourWidget
        ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplication(), NextHourWidget.class));
        widgetForecasts = new ArrayList<>();
        allDataLoaded &= updateWidgets(widgetForecasts, ids, maxForecastAge, context);

        if (widgetForecasts.size() > 0) {
            Intent broadcastIntent = new Intent("net.bravidex.darksky.NEXT_HOUR_WIDGET_FORECAST_UPDATED");
            broadcastIntent.putParcelableArrayListExtra("widgets", widgetForecasts);
            getApplicationContext().sendBroadcast(broadcastIntent);
        }
        // Kept because widgetForecasts is reassigned for the next widget class.
        ArrayList<WidgetForecast> nextHourForecasts = widgetForecasts;

        // HorizontalTimelineWidget
        ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplication(), HorizontalTimelineWidget.class));
        widgetForecasts = new ArrayList<>();
        allDataLoaded &= updateWidgets(widgetForecasts, ids, maxForecastAge, context);

        if (widgetForecasts.size() > 0) {
            Intent broadcastIntent = new Intent("net.bravidex.darksky.HORIZONTAL_TIMELINE_WIDGET_FORECAST_UPDATED");
            broadcastIntent.putParcelableArrayListExtra("widgets", widgetForecasts);
            getApplicationContext().sendBroadcast(broadcastIntent);
        }

        // Widget alarm, driven by the next hour widgets' forecasts

        long effectiveInterval = 0;
        // Two next-hour widgets, one raining (140 s) and one dry (one hour), give 140 s; with no
        // next-hour entries the value stays 0 and intervalForWidgets uses its own defaults.
        if (nextHourForecasts.size() > 0) {
            effectiveInterval = Long.MAX_VALUE;
            for (WidgetForecast widget : nextHourForecasts)
                effectiveInterval = Math.min(effectiveInterval, refreshIntervalFor(widget.forecast));
        }

        long updateInterval;
        // When any load failed the period is capped at 10 minutes so widgets retry sooner; a
        // one-hour result becomes 10 minutes.
        if (allDataLoaded)
            updateInterval = intervalForWidgets(effectiveInterval);
        else
            updateInterval = Math.min(10 * 60 * 1000, intervalForWidgets(effectiveInterval));

        if (updateInterval != widgetAlarmInterval)
            scheduleWidgetUpdate(this, updateInterval);
    }

    /**
     * Uses the alarm period minus one minute as the maximum forecast age, so with a one-hour alarm
     * a forecast loaded on the previous firing (59+ minutes old) is reloaded.
     */
    private void refreshWidgets(String context) {
        if (widgetAlarmInterval > 0)
            updateAllWidgets(widgetAlarmInterval - 60 * 1000, "widget " + context);
    }

    /**
     * "timer" becomes "alarm:timer"; onHandleIntent sees that same string, whose first segment
     * selects the alarm branch.
     */
    private static Uri alarmUri(String type) {
        return Uri.parse("alarm:" + type);
    }

    /**
     * Refreshes the forecast if older than an hour, falls back to the cached currentLocation.txt
     * under forecasts in the cache directory when none is in memory, and posts the temperature
     * five minutes ahead while the forecast is at most three hours old, otherwise an error
     * notification.
     */
    private void showStickyNotification() {
        long currentTimeMillis = System.currentTimeMillis();
        boolean forecastUpdated = refreshCurrentForecast(60 * 60 * 1000, "sticky");
        Forecast forecast = currentForecast;

        if (forecast == null) {
            StringBuilder sb = new StringBuilder();

            try {
                File forecastDir = new File(getCacheDir(), "forecasts");

                if (forecastDir.exists()) {
                    FileInputStream fis = new FileInputStream(new File(forecastDir, "currentLocation.txt"));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    String line;
                    // Lines are appended without separators before being handed to the Forecast
                    // string constructor.
                    while ((line = reader.readLine()) != null)
                        sb.append(line);
                    reader.close();
                }
            }
            catch (IOException e) {
                Crashlytics.logException(e);
            }

            if (sb.length() > 0)
                forecast = new Forecast(sb.toString());
        }

        if (forecast != null && forecast.getAge() <= 3 * 60 * 60 * 1000) {
            int temperature = (int)Math.round(forecast.temperatureAt(currentTimeMillis + 5 * 60 * 1000));

            // The notification is reposted only when a new forecast loaded or the rounded
            // temperature changed, e.g. 71.4 to 71.6 rounds 71 to 72 and posts.
            if (forecastUpdated || temperature != lastNotifiedTemperature) {
                lastNotifiedTemperature = temperature;
                Object[] obj = new Object[] {temperature};
                Notifications.updateStickyNotification(this, forecast, true, temperature, forecast.summary(temperature));
            }
        }
        else {
            // The local copy shadows the static field so a fallback text can be used without
            // changing it.
            String errorMessage = DarkSkyService.errorMessage;
            if (errorMessage == null)
                errorMessage = "Unable to get forecast.";

            // With no usable forecast the last posted temperature (or -999) is passed along with
            // the error text.
            Notifications.updateStickyNotification(this, null, false, lastNotifiedTemperature, errorMessage);
        }
    }

    /**
     * Polls the location provider every 200 ms for up to 10 s and accepts the fix only if it is
     * more than 200 m from the previous point, otherwise latitude and longitude stay as they were;
     * with location off or no permission the coordinates are cleared to 0 and an error message is
     * set.
     */
    private void updateLocation() {
        final long deadline = System.currentTimeMillis() + 10000;

        locationChanged = false;

        LocationProvider locationProvider = new LocationProvider(this);
        boolean locationDisabled = !locationProvider.isLocationEnabled();

        if (!locationDisabled && DateUtils.hasLocationPermission(getApplicationContext())) {
            try {
                locationProvider.active = true;
                locationProvider.start();

                while (System.currentTimeMillis() < deadline && !locationProvider.hasLocation() && !locationProvider.hasFailed())
                    waitBriefly();

                if (locationProvider.hasLocation() && !locationProvider.hasFailed()) {
                    double newLatitude = locationProvider.getLatitude();
                    double newLongitude = locationProvider.getLongitude();
                    float deltaCoords[] = new float[1];
                    // previousLatitude and previousLongitude start at 0, so the first real fix is
                    // thousands of kilometres away and is always accepted.
                    Location.distanceBetween(previousLatitude, previousLongitude, newLatitude, newLongitude, deltaCoords);

                    if (deltaCoords[0] > 200) {
                        previousLatitude = latitude;
                        previousLongitude = longitude;
                        latitude = newLatitude;
                        longitude = newLongitude;
                        locationChanged = true;
                    }
                }
            }
            catch (Exception e) {
                Crashlytics.logException(e);
            }
            finally {
                // Runs even when start or polling throws, so the provider is stopped on every
                // path.
                locationProvider.stop();
            }

            // Copied even after a successful fix, so it can be reset to whatever the provider
            // reports, including null.
            errorMessage = locationProvider.errorMessage;
        }
        else {
            // Zero coordinates make forecast loads for the device location skip, so widgets show
            // the error message instead.
            latitude = 0;
            longitude = 0;
            errorMessage = locationDisabled ? "Пожалуйста включите местоположения для Dark Sky." : "Пожалуйста разрешите местоположения.";
            Object[] obj = new Object[] {errorMessage};
        }
    }

    /**
     * Sleeps 200 ms while holding this object's monitor; an interrupt is ignored and callers rely
     * on their deadline to end the loop.
     */
    private void waitBriefly() {
        synchronized (this) {
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e) {
            }
        }
    }

    /**
     * Fetches the token for the configured sender ID and subscribes it to each topic; the settings
     * flag records whether the whole sequence succeeded. gcmToken keeps the token once fetched
     * even if a subscription then throws, and setup only calls this while the token is null.
     */
    private void registerGcm() {
        try {
            gcmToken = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Object[] obj = new Object[] {gcmToken};
            String token = gcmToken;
            GcmPubSub pubSub = GcmPubSub.getInstance(this);

            for (String topic : topics) {
                pubSub.subscribe(token, "/topics/" + topic, null);
            }

            Settings.putBoolean("sentTokenToServer", true);
        }
        catch (Exception e) {
            Settings.putBoolean("sentTokenToServer", false);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent, which is ignored.
        if (intent == null)
            return;

        String message = intent.getDataString();
        Object[] obj = new Object[] {message};

        long currentTimeMillis = System.currentTimeMillis();

        // "alarm:daily:730" splits into "alarm", "daily" and "730"; the branches below index
        // split[1] and split[2] according to the request type.
        String[] split = message.split(":");
        String type = split[0];

        // Setup runs on the first intent after process start and on every explicit initialize
        // request, rebuilding all alarms from settings.
        if (!initialized || type.equals("initialize")) {
            if (!Settings.isLoaded())
                Settings.load(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

            hasAccess = Settings.hasAccess();
            obj = new Object[] {hasAccess};

            // Keys are already full alarm URIs
            for (String name : scheduledAlarms.keySet())
                cancelAlarm(this, alarmIntent(this, Uri.parse(name)));

            // widgetAlarmInterval is reset to 0 after cancelling so scheduleWidgetAlarm below sees
            // a difference and schedules again.
            scheduledAlarms.clear();
            widgetAlarmInterval = 0;
            enabledWidgets.clear();

            // Without access no widgets are registered, so the widget alarm gets period 0 and
            // stays cancelled.
            if (hasAccess) {
                registerWidgetIfPresent(NextHourWidget.class, "NextHourWidget");
                registerWidgetIfPresent(DaySummaryWidget.class, "DaySummaryWidget");
                registerWidgetIfPresent(HorizontalTimelineWidget.class, "HorizontalTimelineWidget");
                registerWidgetIfPresent(ClockWidget.class, "ClockWidget");
                registerWidgetIfPresent(WeekWidget.class, "WeekWidget");
            }

            // The timer runs every 10 minutes (plus 11 s) whenever any feature that needs the
            // current location is on.
            boolean needToTrackLocation = Settings.isPrecipitationAlertEnabled() || Settings.isSevereAlertEnabled() || Settings.isPressureReportingEnabled() || Settings.isStickyNotificationEnabled();
            if (needToTrackLocation)
                scheduleRepeating(this, 10 * 60 * 1000, "timer");

            scheduleWidgetAlarm(this);

            int dailySummaryTime = Settings.getDailySummaryTime();
            if (Settings.isDailySummaryEnabled() && dailySummaryTime >= 0) {
                // The time is packed as HHMM, so 730 means 07:30 and 1815 means 18:15; a negative
                // value means no summary.
                int hour = dailySummaryTime / 100;
                int minute = dailySummaryTime % 100;

                scheduleDailyAlarm(this, hour, minute, "daily:" + dailySummaryTime);
            }

            List<AlertRule> alertRules = Settings.getCustomAlerts();
            if (!alertRules.isEmpty()) {
                AlertRule alertRule;
                // Rules sharing a time share one alarm: two rules at 07:05 both use
                // "notification:0705", and checkCustomAlerts later gets "0705" to select them.
                Set<String> notificationAlertTimes = new HashSet<>();
                String alertTimeString;

                for (int i = 0; i < alertRules.size(); i++) {
                    alertRule = alertRules.get(i);
                    alertTimeString = String.format(Locale.US, "%02d%02d", alertRule.hour, alertRule.minute);

                    if (!notificationAlertTimes.contains(alertTimeString)) {
                        notificationAlertTimes.add(alertTimeString);
                        scheduleDailyAlarm(this, alertRule.hour, alertRule.minute, "notification:" + alertTimeString);
                    }
                }
            }

            if (gcmToken == null)
                registerGcm();

            initialized = true;
        }

        // Configured on every intent, after setup, so widget rendering uses the current access
        // state and units.
        WidgetUpdater.configure(hasAccess, Units.fromContext(getApplicationContext()));

        if (type.equals("initialize")) {
            // An unsubscribe request refreshes and reports the location even without access.
            if ("unsubscribe".equals(split[1])) {
                updateLocation();
                updateLocationName();
            }
            else if (hasAccess) {
                updateLocation();

                String subType = split[1];
                if (subType.equals("notifications"))
                    updateLocationName();
                else if (subType.equals("units")) {
                    // A max age of 0 reloads any existing forecast so it uses the new units.
                    refreshCurrentForecast(0, "units");

                    if (!enabledWidgets.isEmpty())
                        updateAllWidgets(0, "widget units");

                    if (Settings.isStickyNotificationEnabled())
                        showStickyNotification();
                }
                else if (subType.equals("sticky")) {
                    if (Settings.isStickyNotificationEnabled())
                        showStickyNotification();
                    else
                        lastNotifiedTemperature = -999;
                }
                else if (subType.equals("widget"))
                    refreshWidgets("initialize");
                else if ("start".equals(subType) && !enabledWidgets.isEmpty())
                    refreshWidgets("initialize");
            }
        }
        else if (type.equals("boot")) {
        }
        else if (type.equals("alarm")) {
            // Only alarms this process scheduled are honored; a URI absent from scheduledAlarms,
            // or any non-timer alarm without access, is cancelled in the else branch.
            if (scheduledAlarms.containsKey(message) && (hasAccess || split[1].equals("timer"))) {
                updateLocation();

                switch (split[1]) {
                    case "timer":
                        onTimerAlarm();
                        break;

                    case "daily":
                        // Skips a firing within 10 minutes of the last handled one; the first
                        // firing compares against 0 and always passes.
                        long intervalSinceLastAlarm = currentTimeMillis - scheduledAlarms.get(message);

                        if (intervalSinceLastAlarm > 10 * 60 * 1000)
                            if (Settings.isDailySummaryEnabled()) {
                                refreshCurrentForecast(60 * 60 * 1000, "daily");

                                if (currentForecast != null) {
                                    int temperature = (int) Math.round(currentForecast.temperatureAt(System.currentTimeMillis()));
                                    Forecast forecast = currentForecast;
                                    // From 18:00 in the forecast's time zone the icon comes from
                                    // tomorrow's daily entry.
                                    boolean evening = DateUtils.currentHour(forecast.timeZone) >= 18;
                                    String icon = (evening ? forecast.daily[1] : forecast.daily[0]).icon;

                                    int iconResourceID = R.drawable.darkskylogo_small_white_48;
                                    // Maps the forecast's icon name to a notification drawable;
                                    // names not listed keep the app logo.
                                    switch (icon) {
                                        case "clear-day":
                                        case "partly-cloudy-night":
                                            iconResourceID = R.drawable.skyconcleardaywhite_48;
                                            break;

                                        case "partly-cloudy-day":
                                            iconResourceID = R.drawable.skyconpartlycloudydaywhite_48;
                                            break;

                                        case "clear-night":
                                            iconResourceID = R.drawable.skyconclearnightwhite_48;
                                            break;

                                        case "rain":
                                            iconResourceID = R.drawable.skyconrainwhite_48;
                                            break;

                                        case "sleet":
                                            iconResourceID = R.drawable.skyconsleetwhite_48;
                                            break;

                                        case "snow":
                                            iconResourceID = R.drawable.skyconsnowwhite_48;
                                            break;

                                        case "wind":
                                            iconResourceID = R.drawable.skyconwindwhite_48;
                                            break;

                                        case "fog":
                                            iconResourceID = R.drawable.skyconfogwhite_48;
                                            break;

                                        case "cloudy":
                                            iconResourceID = R.drawable.skyconcloudywhite_48;
                                            break;

                                        default:
                                            Object[] obj2 = new Object[]{icon};
                                            break;
                                    }
                                    Notifications.showNotification(this, iconResourceID, "Forecast", currentForecast.summary(temperature), null);
                                }
                            }
                        break;

                    case "widget":
                        refreshWidgets("alarm");
                        break;

                    case "notification":
                        // The third URI segment (HHMM) selects which rules checkCustomAlerts
                        // evaluates.
                        long timeSinceLastAlarm = currentTimeMillis - scheduledAlarms.get(message);

                        if (timeSinceLastAlarm > 10 * 60 * 1000)
                            checkCustomAlerts(split[2]);
                        break;

                    default:
                        Object[] obj2 = new Object[] {message};
                        // A tracked alarm of unknown kind is cancelled, but its key stays in
                        // scheduledAlarms and is updated below.
                        cancelAlarm(this, alarmIntent(this, Uri.parse(message)));
                        break;
                }

                // Records the handling time for every honored alarm, which the daily and
                // notification branches read on their next firing.
                scheduledAlarms.put(message, currentTimeMillis);
            }
            else {
                Object[] obj2 = new Object[] {message};
                cancelAlarm(this, alarmIntent(this, Uri.parse(message)));
            }
        }
        else if (hasAccess && type.equals("widget")) {
            // Widget requests look like "widget:<name>:<action>".
            String widgetID = split[1];
            String action = split[2];

            // Adding the name before scheduleWidgetAlarm makes the widget alarm period nonzero, so
            // refreshWidgets actually updates; repeated enable or update requests for a known name
            // do nothing.
            if (!enabledWidgets.contains(widgetID) && (action.equals("update") || action.equals("enable"))) {
                enabledWidgets.add(widgetID);
                scheduleWidgetAlarm(this);
                updateLocation();
                refreshWidgets(action);
            }
            else if (action.equals("disable") && enabledWidgets.contains(widgetID)) {
                enabledWidgets.remove(widgetID);

                // Removing the last next-hour widget reschedules from the remaining widget mix;
                // otherwise the current period is kept.
                if (!enabledWidgets.contains("NextHourWidget"))
                    scheduleWidgetAlarm(this);
            }
        }
    }
}
