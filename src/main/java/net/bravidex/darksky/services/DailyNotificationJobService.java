/*
 * Shows a daily weather summary from a job that the JobScheduler runs at most once at a time.
 * schedule queues the single fixed job id, with a short debounce so that calls close together
 * queue it only once. onStartJob returns early when the daily summary is turned off and otherwise
 * picks a location source, as the time-based rule job does. doWork re-arms the daily alarm,
 * fetches the forecast and shows the summary only when the forecast is usable.
 */
package net.bravidex.darksky.services;

import app.cache.AppPrefs;
import app.cache.LocationHelper;
import app.filter.ForecastItem;
import app.jobs.LocationJobService;
import app.data.forecast.GeoPlace;
import app.data.forecast.LocationPermissions;
import app.notify.WeatherNotifier;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;

import app.util.AppResources;

import com.google.android.gms.location.LocationServices;

import java.util.List;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.receivers.AlarmReceiver;

public class DailyNotificationJobService extends LocationJobService {
    /**
     * A fixed id means only one daily-summary job can be pending; it lies below the offset of 100
     * that the time-based rule jobs use.
     */
    private static final int JOB_ID = 10;
    /**
     * Time of the last successful schedule call in this process, used to ignore calls that follow
     * within 10 seconds.
     */
    public static long lastScheduledTime;

    /**
     * Scheduling needs both conditions: no pending job with this id and more than 10 seconds since
     * the last schedule. For example, two calls 3 seconds apart queue only one job.
     */
    public static void schedule(Context ctx) {
        if (DarkSkyApp.jobSchedulerSupported) {
            JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            if (scheduler != null) {
                List<JobInfo> allPendingJobs = scheduler.getAllPendingJobs();
                boolean hasThisJob = false;
                for (JobInfo jobInfo: allPendingJobs) {
                    if (jobInfo.getId() == JOB_ID) {
                        hasThisJob = true;
                        break;
                    }
                }
                boolean hasOtherJobs;
                hasOtherJobs = (hasThisJob && allPendingJobs.size() > 1) || (!hasThisJob && allPendingJobs.size() > 0);

                // lastScheduledTime starts at 0, so the first call in a process always passes the
                // time check.
                if (!hasThisJob && System.currentTimeMillis() - lastScheduledTime > 10 * DateUtils.SECOND_IN_MILLIS) {

                    scheduler.schedule(
                            buildJobInfo(ctx, JOB_ID, DailyNotificationJobService.class)
                                .setOverrideDeadline(20 * DateUtils.MINUTE_IN_MILLIS)
                                .build()); //schedule

                    // Set only after a successful schedule call, so a call that is rejected does
                    // not extend the 10-second window.
                    lastScheduledTime = System.currentTimeMillis();

                    //before Android 7.0, also schedule a wakeup job if no other job is pending
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !hasOtherJobs) {
                        scheduler.schedule(LollipopJobService.createJobBuilder(ctx).build());
                    }
                }
            }
        }
    }

    @Override
    public String getJobTag() {
        return "DailyNotificationJobService(" + hashCode() + ") " + super.getJobTag();
    }

    @Override
    public void doWork() {
        getJobTag();

        Context context = getApplicationContext();

        // The next day's alarm is armed before the forecast fetch, so the summary stays scheduled
        // even if this fetch is unusable.
        AlarmReceiver.scheduleDailyAlarm(context, true);

        GeoPlace location = getNotificationPlace();

        ForecastItem result = AppResources.fetchForecastItem(getApplicationContext(), location, "alarm", this);

        // The summary is shown only for a usable forecast; otherwise nothing is shown.
        if (result.usable) {
            WeatherNotifier.showDailySummary(context, result.forecast, result.label);
        }

        // Reached on every path, usable forecast or not, so the job always finishes.
        finishJob(false);
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean onStartJob(JobParameters params) {
        super.onStartJob(params);

        Context ctx = getApplicationContext();
        AppPrefs.initPrefs(ctx);

        // A disabled daily summary ends the job at once, even if a job was still pending.
        if (!DarkSkyApp.jobSchedulerSupported || !AppPrefs.isDailySummary())
            return false;

        //without a notification location, use the device location
        GeoPlace location = AppPrefs.getNotificationLocation();

        if (GeoPlace.isEmpty(location)) {
            LocationPermissions permissions = new LocationPermissions(ctx);

            //location services must be switched on
            boolean locationEnabled = false;
            LocationManager manager = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Object service = ctx.getSystemService(Context.LOCATION_SERVICE);
                manager = service instanceof LocationManager ? (LocationManager) service : null;
            }
            if (manager != null) {
                locationEnabled = manager.isLocationEnabled();
            } else {
                try {
                    locationEnabled = Settings.Secure.getInt(ctx.getContentResolver(), "location_mode", 0) != 0;
                } catch (Exception e) {
                    locationEnabled = false;
                }
            }
            boolean hasLocationPermission = locationEnabled && permissions.hasRequiredPermissions(true);

            // Unlike the time-based rule job, this branch falls through to the final return true,
            // which keeps the job alive while the location request is in flight.
            if (hasLocationPermission) {
                //request the device location with this service as listener
                locationClient = LocationServices.getFusedLocationProviderClient(ctx);
                locationClient.getLastLocation().addOnCompleteListener(this);
            } else {
                LocationHelper helper = new LocationHelper(ctx);
                if (helper.hasLastLocation) {
                    startWorker();
                    return true;
                }
                else { //no location available -- stop here
                    // With neither a live nor a saved location, the job ends without fetching
                    // anything.
                    return false;
                }
            }
        } else {
            startWorker();
            return true;
        }
        return true;
    }
}
