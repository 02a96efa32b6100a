/*
 * Runs user-defined weather notification rules at a chosen time of day through Android's
 * JobScheduler. schedule queues one job per hour and minute and passes both values as extras.
 * onStartJob copies the extras into the hour and minute fields, which doWork later uses to load
 * the rules stored for that time. doWork re-arms the alarm, fetches one forecast and checks each
 * rule's first condition against at most 24 hourly points. For each matching rule,
 * buildDescription turns the first and last matching hours and the chosen values into the text of
 * a notification.
 */
package net.bravidex.darksky.services;

import app.cache.AppPrefs;
import app.cache.LocationHelper;
import app.cache.NotificationRule;
import app.notify.WeatherNotifier;
import app.filter.ForecastItem;
import app.jobs.LocationJobService;
import app.data.forecast.DataPoint;
import app.data.forecast.GeoPlace;
import app.data.forecast.LocationPermissions;
import app.data.forecast.WeatherForecast;
import app.util.UnitConverter;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.format.DateUtils;

import app.util.AppResources;

import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;
import net.bravidex.darksky.database.AppDatabase;
import net.bravidex.darksky.receivers.AlarmReceiver;

public class CustomNotificationJobService extends LocationJobService {

    /**
     * Copied from the job extras in onStartJob and read by doWork to pick the rules for that time;
     * -1 means the extra was missing, and onStartJob then refuses the job.
     */
    public int hour;
    public int minute;

    /**
     * Keeps the time-based job ids at 100 and above, so the smallest is 100 (00:00) and the
     * largest is 100 + 1439 = 1539 (23:59).
     */
    private static final int TIME_BASED_SCHEDULER_OFFSET = 100;

    /**
     * Schedules at most one pending job per time of day; a call for a time that already has a
     * pending job does nothing. Nothing happens either when the job scheduler is unsupported or
     * unavailable.
     */
    public static void schedule(Context ctx, int hour, int minute) {

        // Job id is the offset plus the minutes since midnight, so each time of day has its own id.
        int jobId = TIME_BASED_SCHEDULER_OFFSET + hour * 60 + minute;

        if (DarkSkyApp.jobSchedulerSupported) {
            JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            if (scheduler != null) {
                List<JobInfo> allPendingJobs = scheduler.getAllPendingJobs();
                boolean hasThisJob = false;
                for (JobInfo jobInfo: allPendingJobs) {
                    if (jobInfo.getId() == jobId) {
                        hasThisJob = true;
                        break;
                    }
                }
                boolean hasOtherJobs;
                // True when any pending job other than this one exists, whether or not this one is
                // pending; for example, one pending job that is this one gives false, and one
                // pending job that is another gives true.
                hasOtherJobs = (hasThisJob && allPendingJobs.size() > 1) || (!hasThisJob && allPendingJobs.size() > 0);

                // Skipping an already pending id avoids queuing the same time of day twice.
                if (!hasThisJob) {
                    PersistableBundle extras = new PersistableBundle();
                    extras.putInt("hour", hour);
                    extras.putInt("minute", minute);

                    // The override deadline makes the job run within 10 minutes even if the
                    // constraints set by buildJobInfo are not met.
                    scheduler.schedule(
                            buildJobInfo(ctx, jobId, CustomNotificationJobService.class)
                                    .setOverrideDeadline(10 * DateUtils.MINUTE_IN_MILLIS)
                                    .setExtras(extras)
                                    .build()); //schedule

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
        return "CustomNotificationJobService(" + hashCode() + ") " + super.getJobTag();
    }

    @Override
    public void doWork() {
        //get the notification rules for the given time, check them against the forecast and send them

        getJobTag();

        Context context = getApplicationContext();

        // Only rules stored for exactly this hour and minute are checked.
        List<NotificationRule> customRules = AppDatabase.getInstance(context).customNotificationDao().getAlarmsAt(hour, minute);

        getJobTag();

        // With no rules, no alarm is re-armed and no forecast is fetched; the job still reaches
        // finishJob below.
        if (!customRules.isEmpty()) {

            // Re-arms the alarm for the same time before the forecast is fetched, so it is set
            // even if the fetch turns out to be unusable.
            AlarmReceiver.scheduleAlarm(context, hour, minute, true);

            GeoPlace location = getNotificationPlace();

            // One forecast serves every rule in the loop, so all rules are checked against the
            // same data.
            ForecastItem result = AppResources.fetchForecastItem(getApplicationContext(), location, "alarm", this);

            // Rules are evaluated only on a usable forecast; otherwise nothing is sent but the
            // job still finishes.
            if (result.usable) {

                for (NotificationRule rule : customRules) {

                    WeatherForecast forecast = result.forecast;

                    // Used as the reference moment for the "now" checks and for the day
                    // comparisons in buildDescription.
                    Date now = new Date();

                    boolean send_notification = false;
                    // -999 marks "not set"; the min/max tracking in the changes_by branch relies
                    // on it to find its first included hour.
                    double value1 = -999, value2 = -999;
                    int indexOfFirstOccurrence = 0;
                    int indexOfLastOccurrence = 0;
                    boolean isCurrent = false;

                    // The metric is checked before the comparison, so a snowfall rule always takes
                    // this branch, whatever its comparison.
                    if ("snowfall".equals(rule.getFirstCondition().metric)) {
                        //sum all snowfall prior to a given hour and compare against rule
                        int maxForecastHours = forecast.hourly.length;
                        // At most the next 24 hourly points are examined; a shorter forecast
                        // shortens the window.
                        int hoursToCheck = Math.min(24, maxForecastHours);
                        double snowfallThreshold = rule.getFirstCondition().convertedThreshold();

                        int lastHitHour = 0;
                        int firstHitHour = 0;
                        double totalSnow = 0;
                        double lastSnow = 0;
                        // Each pass rebuilds the running total of positive accumulation over hours
                        // 0 to i - 1, so pass i holds the snow expected before hour i; for
                        // example, 0.5, 0, 1.0 gives totals 0.5, 0.5, 1.5 for i = 1, 2, 3.
                        for (int i = 1; i < hoursToCheck; i++) {
                            double snowInHour = 0;
                            for (int x = 0; x < i; x++) {
                                if (forecast.hourly[x].precipAccumulation > 0)
                                    snowInHour += forecast.hourly[x].precipAccumulation;
                            }
                            //get conversion
                            double value[] = AppResources.getSnowTotals(snowInHour, forecast.units);
                            // A null result from the conversion skips that hour without ending the
                            // search.
                            if (value != null) {
                                // Only index 1 of the converted pair is tested against the
                                // threshold, while index 0 is kept beside it as the second value.
                                if (value[1] > snowfallThreshold) {

                                    if (!send_notification) { // Record the first occurrence
                                        totalSnow = value[1];
                                        lastSnow = value[0];

                                        lastHitHour = i;
                                        firstHitHour = lastHitHour;

                                        send_notification = true;

                                    }
                                    else {
                                        // Later hours count as a new peak only if they raise the
                                        // total, so lastHitHour marks the hour of the highest
                                        // total found.
                                        if (value[1] > totalSnow) {
                                            totalSnow = value[1];
                                            lastSnow = value[0];
                                            lastHitHour = i;
                                        }
                                        else {

                                            // For example, a peak at hour 4 that stays unchanged
                                            // stops the search at hour 9, because 9 - 4 = 5
                                            // exceeds 4.
                                            if (i - lastHitHour > 4) { // stop once more than 4 hours pass without a new maximum
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } // for

                        // The peak total becomes value1 and its paired figure value2;
                        // buildDescription prints them as a range.
                        value1 = totalSnow;
                        value2 = lastSnow;

                        indexOfFirstOccurrence = firstHitHour;
                        indexOfLastOccurrence = lastHitHour;

                        isCurrent = lastHitHour == 0;
                    }
                    else if ("changes_by".equals(rule.getFirstCondition().comparison)) {

                        String dayOption = rule.getFirstCondition().timeOfDay;
                        String metric = rule.getFirstCondition().metric;
                        double amount = rule.getFirstCondition().convertedThreshold();// cache the threshold

                        // check for night/day by constructing sunrise-sunset periods
                        boolean isNighttime = "night".equals(dayOption), checkTimeOfDay = isNighttime || "day".equals(dayOption);
                        // Index 1 of the daily data is needed for tomorrow's sunrise, which closes
                        // the night window.
                        long todayMorning = forecast.daily[0].sunriseTime;
                        long todayEvening = forecast.daily[0].sunsetTime;
                        long tomorrowMorning = forecast.daily[1].sunriseTime;

                        // Truncating to the hour lets the window be compared with hourly
                        // timestamps cut down the same way; for example, a sunset at 18:40 becomes
                        // 18:00.
                        todayMorning -= (todayMorning % DateUtils.HOUR_IN_MILLIS);
                        todayEvening -= (todayEvening % DateUtils.HOUR_IN_MILLIS);
                        tomorrowMorning -= (tomorrowMorning % DateUtils.HOUR_IN_MILLIS);


                        int maxForecastHours = forecast.hourly.length;
                        int hoursToCheck = Math.min(24, maxForecastHours);

                        int min_index = 0;
                        double minTemp = -999;
                        int max_index = 0;
                        double maxTemp = -999;

                        // Starts at index 0, so the first hourly point counts here even if it lies
                        // before the current hour.
                        for (int i = 0; i < hoursToCheck; i++) {

                            DataPoint hr = forecast.hourly[i];

                            long hour = hr.time;
                            hour -= (hour % DateUtils.HOUR_IN_MILLIS);

                            if (checkTimeOfDay) {
                                // Night runs after today's sunset up to tomorrow's sunrise, and
                                // day runs after sunrise up to sunset; other hours are skipped.
                                // Each bound is exclusive at the start and inclusive at the end.
                                if ((isNighttime && hour > todayEvening && hour <= tomorrowMorning) || ("day".equals(dayOption) && hour > todayMorning && hour <= todayEvening)) {
                                    // found
                                } else
                                    continue;
                            }

                            double temp = hr.getValue(metric);

                            // The first hour inside the window seeds both extremes, so at least
                            // one hour must fall in the window for the spread to mean anything.
                            if (minTemp == -999 && maxTemp == -999) {
                                minTemp = temp;
                                maxTemp = temp;
                                max_index = i;
                                min_index = max_index;
                                continue;
                            }

                            // Track the highest and lowest values over the checked hours.
                            if (temp < minTemp) {
                                minTemp = temp;
                                min_index = i;
                            } else if (temp > maxTemp) {
                                maxTemp = temp;
                                max_index = i;
                            }
                        }

                        // Each extreme is rounded first; for example, a high of 21.6 and a low of
                        // 14.4 give 22 - 14 = 8, which meets a threshold of 8.
                        double tempDiff = Math.round(maxTemp) - Math.round(minTemp);

                        if (tempDiff >= amount) {

                            // Orders the two indices by time, so the first occurrence is whichever
                            // extreme comes earlier, either the low or the high.
                            indexOfFirstOccurrence = (min_index < max_index) ? min_index : max_index;
                            indexOfLastOccurrence = (min_index < max_index) ? max_index : min_index;
                            value1 = maxTemp;
                            value2 = minTemp;

                            send_notification = true;

                        } else {
                            // When the spread falls short, everything is reset to zero and
                            // send_notification stays false.
                            value1 = value2 = 0;
                            indexOfFirstOccurrence = indexOfLastOccurrence = 0;
                        }
                    } else {

                        // Covers the threshold comparisons; any comparison other than "above" is
                        // treated as "below".
                        String dayOption = rule.getFirstCondition().timeOfDay;
                        String metric = rule.getFirstCondition().metric;
                        String comparison = rule.getFirstCondition().comparison;
                        double amount = rule.getFirstCondition().convertedThreshold();

                        long currentTime = now.getTime();

                        boolean isRising = "above".equals(comparison);
                        // Truncating to the hour lets this time be matched against the first
                        // hourly timestamp below.
                        currentTime -= (currentTime % DateUtils.HOUR_IN_MILLIS);


                        // check for night/day by constructing sunrise-sunset periods
                        boolean isNighttime = "night".equals(dayOption), checkTimeOfDay = isNighttime || "day".equals(dayOption);
                        long todayMorning = forecast.daily[0].sunriseTime;
                        long todayEvening = forecast.daily[0].sunsetTime;

                        todayMorning -= (todayMorning % DateUtils.HOUR_IN_MILLIS);
                        todayEvening -= (todayEvening % DateUtils.HOUR_IN_MILLIS);

                        // Index 0 is used only when the first hourly point falls in the current
                        // hour; otherwise that point is taken to be in the past and the check
                        // starts at index 1.
                        int startIndex = (forecast.hourly[0].time - forecast.hourly[0].time % DateUtils.HOUR_IN_MILLIS) == currentTime ? 0 : 1;
                        int maxForecastHours = forecast.hourly.length;
                        int hoursToCheck = Math.min(24, maxForecastHours);

                        // All 24 or fewer values are fetched at once, and startIndex then picks
                        // where the scan begins.
                        double values[] = forecast.getValues(metric, 0, hoursToCheck, false);
                        // The scan's starting value is the baseline; later it holds the most
                        // extreme value seen past the threshold.
                        double tempBasis = values[startIndex];
                        boolean inTimeWindow = false;

                        // Unlike the changes_by branch, only today's sunrise and sunset are used,
                        // so "night" here means any hour outside today's daylight, including
                        // early-morning hours.
                        for (int i = startIndex; i < hoursToCheck; i++) {

                            double temp = values[i];

                            long hour = forecast.hourly[i].time;
                            hour -= (hour % DateUtils.HOUR_IN_MILLIS);

                            if (checkTimeOfDay) {

                                if (
                                        ("day".equals(dayOption) && (hour <= todayMorning || hour > todayEvening)) ||
                                        (isNighttime && hour > todayMorning && hour <= todayEvening)
                                ) {
                                    // Once an hour inside the window has been seen, the first hour
                                    // outside it ends the scan, so only the first contiguous run
                                    // of window hours is checked.
                                    if (inTimeWindow) {
                                        break; // the checked time of day has ended
                                    }
                                    continue;
                                }
                            }

                            // The first hour past the threshold sets the first occurrence, and
                            // each later hour that goes further past the previous extreme moves
                            // the last occurrence. For example, with "above" 30 and values 28, 31,
                            // 33, 32, 34, the first occurrence is index 1 and the last is index 4,
                            // with 34 kept. The "below" case mirrors this with lower values.
                            if (isRising) {
                                if (temp > amount && (!send_notification || temp > tempBasis)) {
                                    if (!send_notification) {
                                        indexOfFirstOccurrence = i;
                                        send_notification = true;
                                    }
                                    indexOfLastOccurrence = i;
                                    tempBasis = temp;
                                }
                            } else if (temp < amount && (!send_notification || temp < tempBasis)) {
                                if (!send_notification) {
                                    indexOfFirstOccurrence = i;
                                    send_notification = true;
                                }
                                indexOfLastOccurrence = i;
                                tempBasis = temp;
                            }
                            // Set for every hour inside the window, whether or not it crossed the
                            // threshold.
                            inTimeWindow = true;
                        }//for loop

                        // value1 is the most extreme value past the threshold, or the starting
                        // value when no hour crossed it.
                        value1 = tempBasis;
                        value2 = 0;

                        isCurrent = indexOfFirstOccurrence == startIndex;//this value supports whether an alert is for current conditions, or time period in future

                        Object[] debugArgs = {currentTime, forecast.hourly[0].time - forecast.hourly[0].time % DateUtils.HOUR_IN_MILLIS,
                                startIndex, indexOfFirstOccurrence, indexOfLastOccurrence, value1, send_notification, isCurrent};
                    }

                    // The title comes from the rule itself, and the description is built from the
                    // positions and values worked out above.
                    if (send_notification) {

                        String alert = rule.getTitle(context);
                        String description = "";

                        if (send_notification) {
                            description = buildDescription(context, rule, forecast, now, indexOfFirstOccurrence, indexOfLastOccurrence, value1, value2, isCurrent);
                        }

                        // result.label is passed through with the text, so every alert from this
                        // run carries the same label from the one fetched forecast.
                        WeatherNotifier.showCustomAlert(context, alert, description, result.label);
                    }
                } // for
            }
        }

        // Every path of doWork ends here, so the job is finished whether or not rules were found,
        // the forecast was usable or anything was sent.
        finishJob(false);
    }

    /**
     * Returning true keeps the job running while work goes on in a listener or worker; returning
     * false tells the scheduler there is nothing to do.
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean onStartJob(JobParameters params) {
        super.onStartJob(params);

        Context ctx = getApplicationContext();
        AppPrefs.initPrefs(ctx);

        PersistableBundle extras = params.getExtras();
        // Defaults of -1 mark a missing extra, so a job started without a time is refused by the
        // check below.
        this.hour = extras.getInt("hour", -1);
        this.minute = extras.getInt("minute", -1);

        if (!DarkSkyApp.jobSchedulerSupported || hour < 0 || minute < 0)
            return false;

        //without a notification location, use the device location
        GeoPlace location = AppPrefs.getNotificationLocation();

        // The device location is needed only when no notification location is stored; a stored one
        // starts the worker at once.
        if (GeoPlace.isEmpty(location)) {
            LocationPermissions permissions = new LocationPermissions(ctx);

            //location services must be switched on
            boolean locationEnabled = false;
            LocationManager manager = null;
            // LocationManager.isLocationEnabled exists only from Android 9, so older versions fall
            // back to the system setting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Object service = ctx.getSystemService(Context.LOCATION_SERVICE);
                manager = service instanceof LocationManager ? (LocationManager) service : null;
            }
            if (manager != null) {
                locationEnabled = manager.isLocationEnabled();
            } else {
                try {
                    // The "location_mode" setting counts as enabled when it is nonzero; any
                    // failure to read it counts as disabled.
                    locationEnabled = Settings.Secure.getInt(ctx.getContentResolver(), "location_mode", 0) != 0;
                } catch (Exception e) {
                    locationEnabled = false;
                }
            }
            // Both conditions must hold: location must be switched on and the required permissions
            // must be granted.
            boolean hasLocationPermission = locationEnabled && permissions.hasRequiredPermissions(true);

            if (hasLocationPermission) {
                //request the device location with this service as listener
                locationClient = LocationServices.getFusedLocationProviderClient(ctx);
                // This service listens for the last-location result, and returning true keeps the
                // job alive while the request is in flight.
                locationClient.getLastLocation().addOnCompleteListener(this);
                return true;
            } else {
                // Without a live location, a previously saved location is enough to start the
                // worker.
                LocationHelper helper = new LocationHelper(ctx);
                if (helper.hasLastLocation) {
                    startWorker();
                    return true;
                }
            }
        } else {
            startWorker();
            return true;
        }
        // Reached only when no location source is available, which ends the job without work.
        return false;
    }

    /**
     * index1 and index2 are the first and last matching hourly positions, and value1 and value2
     * are the figures chosen by doWork's branch for this rule. The template is chosen by
     * comparison type, by isCurrent and by whether the match spans more than one hour.
     */
    private String buildDescription(Context context, NotificationRule rule, WeatherForecast forecast, Date date, int index1, int index2, double value1, double value2, boolean isCurrent) {
        String metric = rule.getFirstCondition().metric;
        String comparison = rule.getFirstCondition().comparison;
        String lowMetricStr = rule.getFirstCondition().getLabel(context);
        String amountStr = rule.getFirstCondition().formatValue();
        // Clock times are printed in the forecast's own time zone, not the device's.
        TimeZone tz = TimeZone.getTimeZone(forecast.timezone);
        SimpleDateFormat sdf = AppResources.createClockFormat();
        sdf.setTimeZone(tz);

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        Calendar now = Calendar.getInstance();
        now.setTime(date);

        boolean isSnowfall = "snowfall".equals(metric);
        boolean isRising = "above".equals(comparison);

        String timeStr1 = "";
        String timeStr2 = "";
        String value1Str = "";
        String formattedDiffStr = "";

        Date time1 = forecast.hourly[index1].getDate();
        cal.setTime(time1);

        // A different day of the week from the run time adds the "tomorrow" wording; with at most
        // 24 hours checked, this marks the next day.
        if (cal.get(Calendar.DAY_OF_WEEK) != now.get(Calendar.DAY_OF_WEEK)) {
            timeStr1 = context.getString(R.string.notification_string_append_tomorrow, sdf.format(time1));
        } else {
            timeStr1 = sdf.format(time1);
        }

        Date time2 = forecast.hourly[index2].getDate();
        cal.setTime(time2);
        if (cal.get(Calendar.DAY_OF_WEEK) != now.get(Calendar.DAY_OF_WEEK)) {
            timeStr2 = context.getString(R.string.notification_string_append_tomorrow, sdf.format(time2));
        } else {
            timeStr2 = sdf.format(time2);
        }

        if (isSnowfall) {
            // For snowfall the text shows a range: the rounded value2, a dash, then the formatted
            // value1.
            value1Str = String.format(Locale.US, "%d-%s", Math.round(value2), app.forecast.model.NotificationRule.formatValue(metric, Double.valueOf(value1)));
        } else {
            value1Str = app.forecast.model.NotificationRule.formatValue(metric, Double.valueOf(value1));
        }

        String description;
        // Both extremes are converted with the rule's unit and rounded before subtracting, which
        // matches the rounded spread tested in doWork; for example, 21.6 and 14.4 give 22 - 14 =
        // 8.
        if ("changes_by".equals(comparison)) {
            // convert both extremes with the rule's unit before rounding
            double convert1 = app.forecast.model.NotificationRule.convertUnits(metric, Double.valueOf(value2), rule.getFirstCondition().unit, UnitConverter.currentSystem);
            double convert2 = app.forecast.model.NotificationRule.convertUnits(metric, Double.valueOf(value1), rule.getFirstCondition().unit, UnitConverter.currentSystem);
            formattedDiffStr = app.forecast.model.NotificationRule.formatValue(metric, Double.valueOf(Math.round(convert2) - Math.round(convert1)));

            // When the earlier extreme is the first hourly point, the start time reads as "now"
            // instead of a clock time.
            if (index1 == 0)
                timeStr1 = context.getString(R.string.custom_notification_now);
            description = context.getString(R.string.custom_notification_changes_by, lowMetricStr, formattedDiffStr, timeStr1, timeStr2);
        } else {

            // isCurrent chooses the wording for a match that starts now, and index2 > index1
            // chooses the wording for a match that continues into later hours.
            if (isCurrent) {
                if (isSnowfall) {
                    if (index2 > index1) {
                        // snow over future hours
                        description = context.getString(R.string.custom_notification_current_snowfall_rising, lowMetricStr, amountStr, value1Str, timeStr2);
                    } else {
                        // snow now
                        description = context.getString(R.string.custom_notification_current_snowfall, lowMetricStr, amountStr);
                    }
                } else if (isRising) {
                    if (index2 > index1) {
                        // rising over future hours for current values as baseline
                        description = context.getString(R.string.custom_notification_current_above_rising, lowMetricStr, amountStr, value1Str, timeStr2);
                    } else {
                        // currently above the threshold
                        description = context.getString(R.string.custom_notification_current_above, lowMetricStr, amountStr);
                    }
                } else {
                    if (index2 > index1) {
                        // falling over future hours for current values as baseline
                        description = context.getString(R.string.custom_notification_current_below_falling, lowMetricStr, amountStr, value1Str, timeStr2);
                    } else {
                        // currently below the threshold
                        description = context.getString(R.string.custom_notification_current_below, lowMetricStr, amountStr);
                    }
                }
            } else{

                if (isSnowfall) {
                    if (index2 > index1) {
                        // snowfall rising over future hours
                        description = context.getString(R.string.custom_notification_future_snowfall_rising, lowMetricStr, amountStr, timeStr1, value1Str, timeStr2);
                    } else {
                        // snowfall in future
                        description = context.getString(R.string.custom_notification_future_snowfall, lowMetricStr, amountStr, timeStr2);
                    }
                } else if (isRising) {
                    if (index2 > index1) {
                        // rising over future hours at future times
                        description = context.getString(R.string.custom_notification_future_above_rising, lowMetricStr, amountStr, timeStr1, value1Str, timeStr2);
                    } else {
                        // above the threshold later
                        description = context.getString(R.string.custom_notification_future_above, lowMetricStr, amountStr,  timeStr2);
                    }
                } else {
                    if (index2 > index1) {
                        // falling over future hours at future times
                        description = context.getString(R.string.custom_notification_future_below_falling, lowMetricStr, amountStr, timeStr1, value1Str, timeStr2);
                    } else {
                        // below the threshold later
                        description = context.getString(R.string.custom_notification_future_below, lowMetricStr, amountStr, timeStr2);
                    }
                }
            }
        }

        // Only the first character is made upper case, so templates that start with an inserted
        // lower-case label still read as a sentence.
        return Character.toUpperCase(description.charAt(0))
                + description.substring(1);
    }
}
