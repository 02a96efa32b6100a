/*
 * After a device boot or an app update, re-creates the app's scheduled work on a background
 * executor. Prefs are loaded first because each scheduling call reads them. Then the daily alarm,
 * the forecast job, the widget job and one alarm per stored alert setting are set up. goAsync
 * keeps the broadcast open until the runnable calls finish.
 */
package net.bravidex.darksky.receivers;

import app.cache.AppPrefs;
import app.forecast.model.AlertSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;

import app.util.AppResources;

import java.util.List;

import net.bravidex.darksky.database.AppDatabase;
import net.bravidex.darksky.services.BackgroundJobService;
import net.bravidex.darksky.services.PeriodicWidgetJobService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        boolean bootCompleted = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
        boolean packageReplaced = Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction());

        if (bootCompleted || packageReplaced) {
            Object[] args = {intent.getAction()};
            final Context appContext = context.getApplicationContext();
            // The pending result lets the runnable outlive onReceive, so finish() must stay the
            // last step of the runnable.
            final PendingResult result = goAsync();
            AppResources.backgroundExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // This must run before isStickyNotification below, which reads the loaded
                    // prefs.
                    AppPrefs.initPrefs(appContext);
                    AlarmReceiver.scheduleDailyAlarm(appContext, false);

                    BackgroundJobService.scheduleForecastJob(appContext, AppPrefs.isStickyNotification());

                    PeriodicWidgetJobService.scheduleIfWidgetsExist(context);

                    AppDatabase db = AppDatabase.getInstance(appContext);

                    List<AlertSettings> allSettings = null;
                    // A SQLiteException leaves allSettings null, so no custom alarms are set, but
                    // the broadcast is still finished.
                    try {
                        allSettings = db.customNotificationDao().getAllAlarmSettings();
                    } catch (SQLiteException e) {
                    }
                    if (allSettings != null) {
                        for (AlertSettings settings : allSettings) {
                            AlarmReceiver.scheduleAlarm(appContext, settings.hour, settings.minute, false);
                        }
                    }
                    if (result != null) {
                        result.finish();
                    }
                }
            });
        }
    }
}
