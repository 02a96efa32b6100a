/*
 * Schedules, cancels and runs a persisted periodic job with id 12 that refreshes every configured
 * widget. The interval comes from preferences, with a floor of 30 minutes. A job already pending
 * with the same interval is left as is, and a second call within 10 seconds of scheduling, while
 * no job 12 is pending, is ignored. scheduleIfWidgetsExist chooses between scheduling and
 * cancelling by the stored widget count. Cancelling also clears the schedule timestamp, cancels
 * the alarm and lets LollipopJobService adjust its placeholder. doWork refreshes the widgets and
 * asks for a retry when the loader reports a negative interval.
 */
package net.bravidex.darksky.services;

import app.forecast.widget.WidgetForecastLoader;
import app.jobs.LocationJobService;
import app.jobs.PeriodicWidgetCancelCheck;
import app.cache.AppPrefs;
import app.forecast.model.WidgetConfig;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

import app.util.AppResources;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.database.WidgetDatabase;
import net.bravidex.darksky.receivers.AlarmReceiver;

public class PeriodicWidgetJobService extends WidgetJobService {

    /**
     * Holds the wall-clock time in ms of the last schedule call, shared by all callers.
     * cancelWidgetJob sets it to 0 so that the next schedule is not suppressed.
     */
    public static AtomicLong lastScheduleTime2 = new AtomicLong();

    public static void scheduleWidgetJob(Context context) {
        if (!DarkSkyApp.jobSchedulerSupported) {
            cancelWidgetJob(context);
            return;
        }
        // The default is 3600000 ms (1 hour). Anything below 1800000 ms is raised to 30 minutes,
        // so a stored 900000 (15 min) becomes 1800000.
        long interval = AppPrefs.prefs.getLong("WidgetUpdateInterval", 3600000L);
        if (interval < 1800000L)
            interval = 1800000L;

        final JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        //noinspection ConstantConditions
        if (js == null) {
            // Without a scheduler the method returns without cancelling anything.
            return;
        }

        JobInfo existing = null;
        boolean otherPeriodicJobPending = false;
        // Finds job 12 and notes whether any other periodic job is pending. That flag decides
        // below whether the placeholder job 1 is also needed.
        for (JobInfo ji : js.getAllPendingJobs()) {
            if (ji.getId() == 12) {
                existing = ji;
            } else if (ji.isPeriodic()) {
                otherPeriodicJobPending = true;
            }
        }

        long millisSinceLastSchedule = 0;
        // True only when job 12 is not pending and the last schedule happened at most 10000 ms
        // ago. The && short-circuits, so the timestamp is read only when no job 12 was found.
        boolean alreadyScheduled = existing == null &&
                (millisSinceLastSchedule = (System.currentTimeMillis() - lastScheduleTime2.get())) <= 10000;

        if (alreadyScheduled) {
            // scheduled moments ago; don't reschedule
        } else if (existing == null || existing.getIntervalMillis() != interval) {
            JobInfo.Builder job = LocationJobService.buildJobInfo(context,
                    12, PeriodicWidgetJobService.class);

            if (Build.VERSION.SDK_INT >= 24) {
                // API 24 and above adds a 15-minute flex window, so the run may fall anywhere in
                // the last 15 minutes of each period.
                job.setPeriodic(interval, 15 * 60000);
            } else {
                job.setPeriodic(interval);
            }

            job.setPersisted(true);

            js.schedule(job.build());
            lastScheduleTime2.set(System.currentTimeMillis());

            // Below API 24, with no other periodic job pending, the placeholder job 1 is also
            // scheduled at the same interval.
            if (!otherPeriodicJobPending && Build.VERSION.SDK_INT < 24) {
                job = LollipopJobService.createJobBuilder(context).setPeriodic(interval).setPersisted(true);
                js.schedule(job.build());
            }
        }
    }

    public static void cancelWidgetJob(Context context) {
        final JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) {
            js.cancel(12);
            lastScheduleTime2.set(0);
            AlarmReceiver.cancelAlarm(context);

            // Passes 12 so that the job just cancelled is not counted when the placeholder's
            // interval is recomputed.
            LollipopJobService.rescheduleLegacyJob(context, js, 12);
        }
    }

    public static void scheduleIfWidgetsExist(Context context) {
        // Stays -1 when the scheduler is unsupported or the lookup throws, so both cases fall
        // through to cancelWidgetJob.
        int count = -1;
        if (DarkSkyApp.jobSchedulerSupported) {
            try {
                count = WidgetDatabase.getInstance(context).widgetDao().count();
            } catch (RuntimeException e) {
                // a failed lookup counts as no widgets
            }
            if (count > 0) {
                scheduleWidgetJob(context);
                return;
            }
        }
        cancelWidgetJob(context);
    }

    @Override
    public String getJobTag() {
        return "PeriodicWidgetJobService(" + hashCode() + ") " + super.getJobTag();
    }

    @Override
    public void doWork() {
        getJobTag();
        final Application app = getApplication();
        final List<WidgetConfig> widgets = AppResources.loadWidgets(app);
        final WidgetForecastLoader loader = new WidgetForecastLoader(app, widgets,
                3, PeriodicWidgetCancelCheck.instance);
        loader.refreshWidgets(true);
        // A negative interval from the loader marks an unusable forecast, so the job asks for a retry.
        boolean reschedule = loader.intervalMs < 0;
        // Hands the retry flag from the loader to finishJob.
        finishJob(reschedule);
    }

    public static boolean isActive() {
        return false;
    }
}
