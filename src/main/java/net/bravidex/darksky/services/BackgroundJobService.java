/*
 * Runs periodic job 8, which refreshes the sticky notification and re-registers the device for
 * alerts. scheduleForecastJob picks the period or cancels the job. onStartJob copies the prefs
 * into instance fields and chooses a path: start the worker at once, ask the fused provider for
 * the last location with this instance as the completion listener, or stop. doWork then uses those
 * fields. needsReload decides whether a cached forecast is too old or too far away. The static
 * lastScheduleTime lets scheduling calls made in quick succession skip rescheduling.
 */
package net.bravidex.darksky.services;

import app.cache.AppPrefs;
import net.bravidex.darksky.database.WidgetDatabase;
import app.jobs.LocationJobService;
import app.notify.WeatherNotifier;
import app.forecast.NotificationRegisterTask;
import app.filter.ForecastItem;
import app.data.forecast.WeatherForecast;
import app.data.forecast.LocationPermissions;
import app.data.forecast.GeoPlace;
import app.util.DurationFormatter;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.google.android.gms.location.LocationServices;

import app.util.AppResources;

import java.util.concurrent.atomic.AtomicLong;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;

public class BackgroundJobService extends LocationJobService {

    /**
     * Holds the time of the last js.schedule call and is reset to 0 on cancel. A schedule made
     * within 10 seconds of it is skipped.
     */
    public static AtomicLong lastScheduleTime = new AtomicLong(0);

    /**
     * These three fields are set in onStartJob and read in doWork.
     */
    public boolean stickyNotificationEnabled = false;
    public boolean notificationsEnabled = false;
    public GeoPlace notificationLocation = null;

    @Override
    public boolean needsReload(WeatherForecast forecast, double latitude, double longitude) {
        if (!AppResources.isValid(forecast)) {
            getJobTag();
            return true;
        }
        boolean isStale;
        int idx = 0;
        long maxNetworkAge = 30 * DateUtils.MINUTE_IN_MILLIS;
        // hourly times are compared with currentTimeMillis. When idx moves to 1, hourly needs at
        // least two entries.
        long age = System.currentTimeMillis() - forecast.hourly[idx].time;
        // first data point older than half an hour: use the next one
        if (age >= maxNetworkAge) {
            idx = 1;
        }

        double precipIntensity = forecast.hourly[idx].precipIntensity;

        // a value at or above the threshold halves the allowed forecast age
        long maxForecastAge;
        if (precipIntensity >= 0.09) {
            maxForecastAge = 14 * DateUtils.MINUTE_IN_MILLIS;
        } else {
            maxForecastAge = 28 * DateUtils.MINUTE_IN_MILLIS;
        }

        // The variable is reused here to hold the forecast's own age.
        maxNetworkAge = forecast.getAgeMillis();
        if (maxNetworkAge > maxForecastAge) {
            getJobTag();
            isStale = true;
        } else {
            float[] results = new float[1];
            // distanceBetween writes the distance in metres into results[0].
            Location.distanceBetween(latitude, longitude, forecast.latitude, forecast.longitude, results);
            isStale = results[0] > 250.0;
            getJobTag();
        }

        return isStale;
    }

    @Override
    public String getJobTag() {
        // The hashCode tells apart several running instances in the tag.
        return new StringBuilder("BackgroundJobService(").append(hashCode()).append(") ").append(super.getJobTag()).toString();
    }

    @Override
    public void doWork() {
        getJobTag();
        boolean followsCurrentLocation = GeoPlace.isCurrentLocation(notificationLocation);
        if (stickyNotificationEnabled && DarkSkyApp.subscribed) {
            // The sticky notification gets the fetched forecast and label, along with the
            // unable_to_get_forecast string.
            ForecastItem result = AppResources.fetchForecastItem(getApplicationContext(), getNotificationPlace(), "sticky", this);
            WeatherNotifier.showStickyNotification(getApplicationContext(),
                    result.forecast,
                    result.label,
                    R.string.unable_to_get_forecast);
        }

        if (notificationsEnabled) {
            // The stored value is the time of the last registration and becomes elapsed time on
            // the line below. A missing pref reads as 0, which makes the elapsed time huge, so the
            // first run always registers.
            long sinceLastNotify = AppPrefs.prefs.getLong("LastDsNotifyTime", 0L);
            // 10 minutes for the current location, 16 hours otherwise
            long minNotifyInterval = (long) (followsCurrentLocation ? 600000.0 : 5.76E07);
            sinceLastNotify = System.currentTimeMillis() - sinceLastNotify;
            getJobTag();

            if (sinceLastNotify > minNotifyInterval) {
                // The timestamp is written before registration starts, so at most one registration
                // happens per interval: 10 minutes for the current location, 16 hours for a fixed
                // place.
                AppPrefs.putLong("LastDsNotifyTime", System.currentTimeMillis());
                NotificationRegisterTask.registerDevice(getApplication(), AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        finishJob(false);
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean onStartJob(JobParameters params) {
        super.onStartJob(params);

        Context applicationContext = getApplicationContext();
        // Prefs must be loaded before the three reads below.
        AppPrefs.initPrefs(applicationContext);
        stickyNotificationEnabled = AppPrefs.isStickyNotification();
        notificationsEnabled = AppPrefs.isNextHourAlerts() || AppPrefs.isGovernmentAlerts();
        notificationLocation = AppPrefs.getNotificationLocation();

        LocationPermissions permissionChecker = new LocationPermissions(applicationContext);
        boolean locationEnabled;
        LocationManager locationManager = null;
        // On P and later, LocationManager.isLocationEnabled is used. Earlier versions read
        // LOCATION_MODE, and any failure to read it counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Object locationService = applicationContext.getSystemService(Context.LOCATION_SERVICE);
            locationManager = locationService instanceof LocationManager ? (LocationManager) locationService : null;
        }
        if (locationManager != null) {
            locationEnabled = locationManager.isLocationEnabled();
        } else {
            try {
                int locationMode = Settings.Secure.getInt(applicationContext.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Exception e) {
                locationEnabled = false;
            }
        }
        // 0: needs a location fix, 1: update without location, 2: location unavailable, 3: nothing to do
        int jobTaskState = DarkSkyApp.subscribed ? (notificationsEnabled || stickyNotificationEnabled ? (GeoPlace.isCurrentLocation(notificationLocation) ?
                (locationEnabled && permissionChecker.hasRequiredPermissions(true) ? 0 : 2) : 1)
                : 3) : 3;

        // Example: a subscribed user with the sticky notification on, following the current
        // location but with location turned off, gets state 2. The same user with a fixed place
        // gets 1. Any user who is not subscribed gets 3.
        switch (jobTaskState) {
            case 1:
                startWorker();
                return true;
            case 2:
                // Widgets that track the current location still start the worker when no location
                // fix can be had.
                boolean hasWidgets = WidgetDatabase.getInstance(applicationContext).widgetDao().hasCurrentLocationWidgets();
                if (hasWidgets) {
                    startWorker();
                    return true;
                }

                // The sticky message names the cause: location turned off first, then missing
                // permission, and otherwise a generic location error.
                if (stickyNotificationEnabled) {
                    WeatherNotifier.showStickyNotification(applicationContext,
                            null,
                            null,
                            hasWidgets ? R.string.unable_to_get_forecast :
                                    (!locationEnabled ? R.string.unable_to_get_location_disabled :
                                            (!permissionChecker.hasRequiredPermissions(true) ? R.string.unable_to_get_location_denied : R.string.unable_to_get_location)));
                }
                return false;
            case 0:
                // Returning true keeps the job running until the listener receives the
                // last-location result.
                locationClient = LocationServices.getFusedLocationProviderClient(applicationContext);
                locationClient.getLastLocation().addOnCompleteListener(this);
                return true;
            // Returning false tells JobScheduler that no work is still running.
            case 3:
            default:
                return false;
        }
    }

    /**
     * The period defaults to one day and drops to 15 minutes for the sticky notification or
     * current-location alerts. The job is cancelled when the user is not subscribed or all three
     * features are off. A call is skipped when no job is pending, or when it is forced and the
     * pending period matches, as long as the last schedule was 10 seconds ago or less. Example:
     * forced, pending 15-minute job, scheduled 5 seconds ago, so it is skipped. At 20 seconds it
     * is rescheduled.
     */
    public static void scheduleForecastJob(Context context, boolean force) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) {
            long period = DateUtils.DAY_IN_MILLIS;
            if (!DarkSkyApp.subscribed || !AppPrefs.isNextHourAlerts() && !AppPrefs.isGovernmentAlerts() && !AppPrefs.isStickyNotification()) {
                js.cancel(8);
                lastScheduleTime.set(0);
                LollipopJobService.rescheduleLegacyJob(context, js, 8);
            } else {
                if (AppPrefs.isStickyNotification() || GeoPlace.isCurrentLocation(AppPrefs.getNotificationLocation())) {
                    period = 15 * DateUtils.MINUTE_IN_MILLIS;
                }

                // force: schedule again even when a job with the same period is pending
                JobInfo job = null;
                for (JobInfo jobInfo : js.getAllPendingJobs()) {
                    if (jobInfo.getId() == 8) {
                        job = jobInfo;
                        break;
                    }
                }

                long alreadyScheduledTimeWindow = System.currentTimeMillis() - lastScheduleTime.get();
                boolean alreadyScheduled = ((job == null || (force && job.getIntervalMillis() == period)) && alreadyScheduledTimeWindow <= 10000L);
                if (alreadyScheduled) {
                    Object[] args = {DurationFormatter.format(alreadyScheduledTimeWindow)};
                } else if (job == null || job.getIntervalMillis() != period || force) {
                    int id = 8;
                    js.schedule(LocationJobService.buildJobInfo(context, id, BackgroundJobService.class)
                            .setPeriodic(period).setPersisted(true).build());

                    // Recording the time here is what makes the 10-second skip above work.
                    lastScheduleTime.set(System.currentTimeMillis());

                    // Before N, a second periodic job from LollipopJobService is scheduled with
                    // the same period.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        js.schedule(LollipopJobService.createJobBuilder(context)
                                .setPeriodic(period)
                                .setPersisted(true)
                                .build());
                    }
                }
            }
        }
    }
}
