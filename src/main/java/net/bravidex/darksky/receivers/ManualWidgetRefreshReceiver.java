/*
 * Builds the broadcast PendingIntents that start and stop a widget's manual refresh, and handles
 * them when they fire. A start, which is honoured only for subscribed users, runs a
 * WidgetRefreshTask on the thread pool and hands it the goAsync result. A stop hides both animated
 * progress bars and shows the static icon through a partial widget update. The kind of request
 * travels in the intent's data URI, not in its action.
 */
package net.bravidex.darksky.receivers;

import app.cache.ForecastResult;
import app.forecast.widget.WidgetRefreshTask;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import app.util.AppResources;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;

public class ManualWidgetRefreshReceiver extends BroadcastReceiver {

    /**
     * The data URI takes part in Intent.filterEquals, so a start and a stop for the same widget id
     * stay separate PendingIntents. FLAG_UPDATE_CURRENT only swaps the extras of an existing one.
     */
    public static PendingIntent createStartIntent(Context context, ForecastResult widgetData, String widgetType) {
        Intent intent = new Intent(context, ManualWidgetRefreshReceiver.class);
        Uri intentUri = Uri.parse("manual_widget_refresh_start");
        intent.setData(intentUri);
        intent.putExtra("widget_data", widgetData);
        intent.putExtra("widget_type", widgetType);

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // Using the widget id as the request code keeps one PendingIntent per widget, so
        // refreshing widget 7 never replaces the intent of widget 12.
        return PendingIntent.getBroadcast(context, widgetData.getWidgetId(), intent, flag);
    }

    public static PendingIntent createStopIntent(Context context, ForecastResult widgetData, String widgetType) {
        Intent intent = new Intent(context, ManualWidgetRefreshReceiver.class);
        Uri intentUri = Uri.parse("manual_widget_refresh_stop");
        intent.setData(intentUri);
        intent.putExtra("widget_data", widgetData);
        intent.putExtra("widget_type", widgetType);

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, widgetData.getWidgetId(), intent, flag);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if ("manual_widget_refresh_start".equals(intent.getDataString())) {
            // Start broadcasts from users who are not subscribed are dropped without touching the
            // widget.
            if (DarkSkyApp.subscribed) {
                ForecastResult widgetData = intent.getParcelableExtra("widget_data");
                String widgetType = intent.getStringExtra("widget_type");
                if ((widgetData != null) && (widgetType != null)) {
                    // The task receives the goAsync result, so the broadcast stays open while it
                    // works off the main thread.
                    WidgetRefreshTask refreshTask = new WidgetRefreshTask(context, widgetData, widgetType, goAsync());
                    refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else if ("manual_widget_refresh_stop".equals(intent.getDataString())) {
            String widgetType = intent.getStringExtra("widget_type");
            ForecastResult widgetData = intent.getParcelableExtra("widget_data");

            if ((widgetData != null) && (widgetType != null)) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int layoutId = AppResources.getWidgetLayout(widgetType);
                // A layout id of -1 marks a widget type with no known layout, and such widgets are
                // left unchanged.
                if (layoutId != -1) {
                    RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
                    views.setViewVisibility(R.id.refresh_progress_bar_white, View.GONE);
                    views.setViewVisibility(R.id.refresh_progress_bar_black, View.GONE);
                    views.setViewVisibility(R.id.refresh_progress_bar_static, View.VISIBLE);

                    // A partial update merges only these three visibility changes into the
                    // widget's current views and leaves the rest of the layout as it is.
                    appWidgetManager.partiallyUpdateAppWidget(widgetData.getWidgetId(), views);
                }
            }
        }
    }
}
