/*
 * Queues widget refreshes from cached data through JobIntentService under job id 11, doing nothing
 * when the scheduler is unsupported. The caller passes the widget provider class and the app
 * widget ids. onHandleWork reads the ids back, loads the matching widget configs from the database
 * and runs WidgetForecastLoader with refreshWidgets(false).
 */
package net.bravidex.darksky.services;

import app.forecast.widget.WidgetForecastLoader;
import app.jobs.WidgetCacheCancelCheck;
import app.forecast.model.WidgetConfig;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;
import java.util.List;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.database.WidgetDatabase;

/**
 * Updates the given app widgets from cached data.
 */
public class WidgetUpdateFromCacheService extends JobIntentService {

    public static void sendUpdateFromCache(Context context, Class widgetClass, int[] ids) {
        if (!DarkSkyApp.jobSchedulerSupported) return;
        Intent intent = new Intent();
        // onHandleWork reads the ids back under this same "app_widget_ids" key.
        intent.putExtra("app_widget_ids", ids);
        intent.putExtra("component_name",
                new ComponentName(context, widgetClass));
        final Context appContext = context.getApplicationContext();
        // The application context is used so the queued work does not hold the caller's context;
        // 11 is the job id passed to enqueueWork.
        enqueueWork(appContext, new ComponentName(appContext,
                WidgetUpdateFromCacheService.class), 11, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        int[] ids = intent.getIntArrayExtra("app_widget_ids");
        Context context = getApplicationContext();
        List<WidgetConfig> widgets;
        WidgetCacheCancelCheck cancelCheck = WidgetCacheCancelCheck.instance;
        try {
            // If the database lookup throws, the list is empty and the loader still runs, just
            // with no widgets.
            widgets = WidgetDatabase.getInstance(context).widgetDao().findByIds(ids);
        } catch (RuntimeException e) {
            widgets = new ArrayList<>();
        }
        WidgetForecastLoader loader = new WidgetForecastLoader(context, widgets,
                2, cancelCheck);
        loader.refreshWidgets(false);
    }

    public static boolean isActive() {
        return false;
    }
}
