/*
 * Receives the three alarm actions and hands each to its job's scheduler, and offers static
 * helpers that build the matching broadcast PendingIntents and set or cancel alarms. Alarms are
 * told apart by action and request code: 0 for the widget, 1 for the daily summary, and 1000 plus
 * minutes since midnight for each custom slot, so cancelling must rebuild the same action and
 * code. Daily and custom alarms are wall-clock wakeups at the next occurrence of a time of day;
 * the widget refresh runs on elapsed time.
 */
package net.bravidex.darksky.receivers;

import app.cache.AppPrefs;
import app.forecast.model.AlertSettings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.List;

import net.bravidex.darksky.services.CustomNotificationJobService;
import net.bravidex.darksky.services.DailyNotificationJobService;
import net.bravidex.darksky.services.WidgetJobService;

/**
 * The app's alarms: the widget refresh (after an interval), the daily summary (at the
 * DailySummaryTime preference, hhmm) and one per custom notification time slot. Each alarm starts
 * the matching job, which sets the next alarm itself.
 */
public class AlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_WIDGET = "net.bravidex.darksky.alarm.WIDGET";
    public static final String ACTION_DAILY = "net.bravidex.darksky.alarm.DAILY";
    public static final String ACTION_CUSTOM = "net.bravidex.darksky.alarm.CUSTOM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a null action matches none of the branches and is ignored.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_WIDGET.equals(action)) {
            WidgetJobService.scheduleWidgetJob(context);
        } else if (ACTION_DAILY.equals(action)) {
            DailyNotificationJobService.schedule(context);
        } else if (ACTION_CUSTOM.equals(action)) {
            // Missing extras default to 00:00.
            CustomNotificationJobService.schedule(context, intent.getIntExtra("hour", 0), intent.getIntExtra("minute", 0));
        }
    }

    static PendingIntent pendingIntent(Context context, String action, int requestCode, int hour, int minute) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(action)
                .putExtra("hour", hour).putExtra("minute", minute);
        // Extras take no part in PendingIntent matching, so only action and request code separate
        // alarms; FLAG_UPDATE_CURRENT replaces the extras of a matching intent instead of adding
        // another.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    static void setWakeup(Context context, long time, PendingIntent pi) {
        // From API 23 the alarm may fire while the device is idle in Doze; older versions use a
        // plain set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager(context).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
        } else {
            alarmManager(context).set(AlarmManager.RTC_WAKEUP, time, pi);
        }
    }

    /** Next time of day hour:minute; with next set, one that is due within a minute counts as passed. */
    static long nextTime(int hour, int minute, boolean next) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // At 07:29:30, asking for 07:30 with next set gives tomorrow 07:30, because 07:30 falls
        // within the coming minute; with next unset it gives today 07:30.
        if (c.getTimeInMillis() <= System.currentTimeMillis() + (next ? 60000 : 0)) {
            // Calendar.add rolls over month and year ends.
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    /** Widget refresh after intervalMs; a negative interval cancels it. */
    public static void schedule(Context context, long intervalMs) {
        if (intervalMs < 0) {
            cancelAlarm(context);
            return;
        }
        // ELAPSED_REALTIME does not wake the device and ignores changes to the wall clock.
        alarmManager(context).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalMs,
                pendingIntent(context, ACTION_WIDGET, 0, 0, 0));
    }

    public static void cancelAlarm(Context context) {
        // Matches the schedule above on action and request code 0.
        alarmManager(context).cancel(pendingIntent(context, ACTION_WIDGET, 0, 0, 0));
    }

    /** Sets the daily summary alarm when the summary is on, else cancels it. */
    public static void scheduleDailyAlarm(Context context, boolean next) {
        // Built before the check so the same intent both cancels and sets the alarm.
        PendingIntent pi = pendingIntent(context, ACTION_DAILY, 1, 0, 0);
        if (!AppPrefs.isDailySummary()) {
            alarmManager(context).cancel(pi);
            return;
        }
        // An hhmm integer, defaulting to 730 (07:30); 2215 splits into hour 22 and minute 15.
        int time = AppPrefs.prefs.getInt("DailySummaryTime", 730);
        setWakeup(context, nextTime(time / 100, time % 100, next), pi);
    }

    public static void scheduleAlarm(Context context, int hour, int minute, boolean next) {
        // Each time slot gets its own request code, so 06:15 uses 1375; two rules at the same time
        // share one alarm.
        setWakeup(context, nextTime(hour, minute, next), pendingIntent(context, ACTION_CUSTOM, 1000 + hour * 60 + minute, hour, minute));
    }

    public static void cancelAlarm(Context context, int hour, int minute) {
        alarmManager(context).cancel(pendingIntent(context, ACTION_CUSTOM, 1000 + hour * 60 + minute, hour, minute));
    }

    /**
     * Cancels by time slot, so any other rule at the same hour and minute loses its alarm as well.
     */
    public static void cancelAlarms(Context context, List<AlertSettings> settings) {
        for (AlertSettings s : settings) {
            cancelAlarm(context, s.hour, s.minute);
        }
    }
}
