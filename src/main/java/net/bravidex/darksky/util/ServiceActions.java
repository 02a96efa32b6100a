/*
 * Maps action strings to scheduling calls; strings that match no case fall to the default and
 * schedule the forecast job.
 */
package net.bravidex.darksky.util;

import android.content.Context;

import net.bravidex.darksky.receivers.AlarmReceiver;
import net.bravidex.darksky.services.BackgroundJobService;
import net.bravidex.darksky.services.WidgetJobService;

/** The older screens' "initialize:..." requests, carried out by the program's jobs (they read the same preferences). */
public class ServiceActions {
    public static void action(Context context, String action) {
        switch (action) {
            case "initialize:alarms":
                // false lets an alarm due within the next minute still fire today.
                AlarmReceiver.scheduleDailyAlarm(context, false);
                break;
            case "initialize:widget":
            case "initialize:units":
                WidgetJobService.scheduleWidgetJob(context);
                break;
            case "initialize:start":
                // There is no break, so start also runs the default and schedules the forecast job
                // after the daily alarm.
                AlarmReceiver.scheduleDailyAlarm(context, false);
                // and the forecast job
            default:
                BackgroundJobService.scheduleForecastJob(context, true);
        }
    }
}
