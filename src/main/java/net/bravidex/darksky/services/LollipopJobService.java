/*
 * Keeps a placeholder job with id 1 in step with the widget jobs on API levels below 24, and does
 * nothing on 24 and above. The periodic widget code schedules it when no other periodic job is
 * pending. The one-shot widget code schedules it when no other job is pending. Cancelling one-shot
 * widget work removes it only while it is non-periodic. Cancelling periodic widget work either
 * drops it or moves it to the shortest interval left among the other periodic jobs. Its own runs
 * end at once, because onStartJob returns false.
 */
package net.bravidex.darksky.services;

import app.jobs.LocationJobService;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class LollipopJobService extends JobService {

    /**
     * Uses job id 1, the same id that the cancel and reschedule helpers look for. Callers add the
     * periodic and persisted settings themselves.
     */
    public static JobInfo.Builder createJobBuilder(Context context) {
        return LocationJobService.buildJobInfo(context, 1, LollipopJobService.class);
    }

    public static void cancelNonPeriodicJob(JobScheduler js) {
        if (Build.VERSION.SDK_INT >= 24) return;
        // Only a pending job with id 1 that is a one-shot is cancelled, so a periodic placeholder
        // still serving other periodic jobs is left alone.
        for (JobInfo ji : js.getAllPendingJobs()) {
            if (ji.getId() == 1) {
                if (!ji.isPeriodic()) {
                    js.cancel(1);
                }
                // Pending job ids are unique per scheduler, so the scan can stop at the first id-1
                // match.
                break;
            }
        }
    }

    public static void rescheduleLegacyJob(Context context, JobScheduler js, int ignoreJobId) {
        if (Build.VERSION.SDK_INT >= 24) return;
        // reschedule the Lollipop workaround, if necessary
        boolean found = false, os5Found = false;
        List<JobInfo> jobs = js.getAllPendingJobs();
        long os5interval = 0;
        long otherInterval = Long.MAX_VALUE;
        for (JobInfo ji : jobs) {
            if (ji.isPeriodic()) {
                if (ji.getId() == 1) {
                    os5interval = ji.getIntervalMillis();
                    os5Found = true;
                }
                // Example: pending periodic jobs 1 at 60 min, 12 at 30 min and 5 at 45 min, with
                // ignoreJobId 12. Then os5interval is 60 min and otherInterval is 45 min, so job 1
                // is rescheduled at 45 min. Scheduling under an existing id replaces the old job.
                if (ji.getId() != ignoreJobId && ji.getId() != 1) {
                    otherInterval = Math.min(otherInterval, ji.getIntervalMillis());
                    found = true;
                }
            }
        }
        if (os5Found) {
            if (!found) {
                // No other periodic job is left, so the placeholder has nothing to accompany and
                // is removed.
                js.cancel(1);
            } else if (otherInterval < Long.MAX_VALUE && otherInterval != os5interval) {
                // reschedule the workaround job with the shortest remaining periodic interval
                JobInfo.Builder b = LollipopJobService.createJobBuilder(context)
                        .setPeriodic(otherInterval).setPersisted(true);

                js.schedule(b.build());
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false tells the system the job is already finished, with no work left running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
