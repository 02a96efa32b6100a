/*
 * Runs a one-shot job with id 9 that refreshes the widgets. When preferences require location, the
 * job first requests the last known location, provided location services are on and permission is
 * held. scheduleWidgetJob skips scheduling when job 9 is already pending or was scheduled in the
 * last 10 seconds. Below API 24 it also adds a one-shot placeholder job 1 when nothing else is
 * pending. cancelWidgetJob removes job 9, resets the timestamp, cancels the alarm and drops the
 * one-shot placeholder.
 */
package net.bravidex.darksky.services;

import app.forecast.widget.WidgetForecastLoader;
import app.jobs.LocationJobService;
import app.jobs.WidgetCancelCheck;
import app.cache.AppPrefs;
import app.forecast.model.WidgetConfig;
import app.data.forecast.LocationPermissions;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.location.LocationServices;

import app.util.AppResources;

import java.util.List;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.receivers.AlarmReceiver;

public class WidgetJobService extends LocationJobService {
    /**
     * Holds the wall-clock ms of the last schedule call, shared by all callers. It is set to 0 on
     * cancel so that the next call is not held back by the 10-second window.
     */
    public static long lastScheduleTime;

    public static void scheduleWidgetJob(Context context) {
        if (!DarkSkyApp.jobSchedulerSupported) {
            cancelWidgetJob(context);
            return;
        }
        final JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) {
            return;
        }

        List<JobInfo> existing = js.getAllPendingJobs();
        boolean alreadyScheduled = false, otherJobExists = false;
        for (JobInfo ji : existing) {
            // Any other pending job, periodic or not, sets otherJobExists, unlike the periodic
            // variant, which counts only periodic jobs.
            if (ji.getId() == 9) {
                alreadyScheduled = true;
            } else {
                otherJobExists = true;
            }
        }
        // Example: scheduled at time T, a call at T+4000 is skipped. A call at T+11000 with no job
        // 9 pending schedules again.
        if (alreadyScheduled || System.currentTimeMillis() - lastScheduleTime <= 10000) {
            // already pending or scheduled moments ago; don't reschedule
        } else {
            // The job is built without setPeriodic, so it runs once.
            js.schedule(LocationJobService.buildJobInfo(context,
                    9, WidgetJobService.class).build());
            lastScheduleTime = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT < 24) {
                if (!otherJobExists) {
                    // This builder has no periodic settings, so the placeholder is a one-shot that
                    // cancelNonPeriodicJob can later remove.
                    JobInfo.Builder b = LollipopJobService.createJobBuilder(context);
                    js.schedule(b.build());
                }
            }
        }
    }

    public static void cancelWidgetJob(Context context) {
        final JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) {
            js.cancel(9);
            lastScheduleTime = 0;
            AlarmReceiver.cancelAlarm(context);

            // Removes job 1 only while it is non-periodic, leaving a periodic placeholder owned by
            // the periodic widget job in place.
            LollipopJobService.cancelNonPeriodicJob(js);
        }
    }

    @Override
    public String getJobTag() {
        return "WidgetJobService(" + hashCode() + ") " + super.getJobTag();
    }

    @Override
    public void doWork() {
        getJobTag();
        final Application app = getApplication();
        final List<WidgetConfig> widgets = AppResources.loadWidgets(app);
        final WidgetForecastLoader loader = new WidgetForecastLoader(app, widgets,
                0, WidgetCancelCheck.instance);
        loader.refreshWidgets(true);
        // A negative loader interval marks an unusable forecast, so the job asks for a retry.
        boolean reschedule = loader.intervalMs < 0;
        finishJob(reschedule);
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean onStartJob(JobParameters params) {
        super.onStartJob(params);
        // When the scheduler is unsupported, returning false ends the job with no work.
        if (!DarkSkyApp.jobSchedulerSupported) return false;
        final Context context = getApplicationContext();
        // Preferences are initialised before AppPrefs.prefs is read on the next line.
        AppPrefs.initPrefs(context);
        if (AppPrefs.prefs.getBoolean("WidgetsRequireLocation", false)) {
            // If the user requires location updates for a widget, check permissions and make sure
            // the device location services are enabled.

            final LocationPermissions perms = new LocationPermissions(context);
            LocationManager lm = null;
            // LocationManager.isLocationEnabled exists only from API 28. Older devices fall back
            // to the secure LOCATION_MODE setting.
            if (Build.VERSION.SDK_INT >= 28) {
                Object service = context.getSystemService(Context.LOCATION_SERVICE);
                lm = service instanceof LocationManager ? (LocationManager) service : null;
            }
            final boolean locationIsEnabled;
            if (lm != null) {
                locationIsEnabled = lm.isLocationEnabled();
            } else {
                int mode = Settings.Secure.LOCATION_MODE_OFF;
                try {
                    mode = Settings.Secure.getInt(
                            context.getContentResolver(),
                            Settings.Secure.LOCATION_MODE,
                            Settings.Secure.LOCATION_MODE_OFF);
                } catch (Exception ignore) {}
                locationIsEnabled = mode != Settings.Secure.LOCATION_MODE_OFF;
            }
            final boolean success = locationIsEnabled && perms.hasRequiredPermissions(true);
            if (success) {
                // the work continues once the last known location is delivered to this listener
                locationClient = LocationServices.getFusedLocationProviderClient(context);
                locationClient.getLastLocation().addOnCompleteListener(this);
                // Returning true keeps the job open while the location request is pending.
                return true;
            }
        }
        // Reached when location is not required, is switched off, or lacks permission. The widgets
        // are then refreshed without a fresh location.
        startWorker();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        super.onStopJob(params);
        // Returning true from onStopJob asks the system to reschedule the interrupted job.
        return true;
    }

    public static boolean isActive() {
        return false;
    }
}
