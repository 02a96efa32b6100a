package net.bravidex.darksky;

import net.bravidex.darksky.services.DarkSkyService;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class DaySummaryWidget extends AppWidgetProvider
{
    /**
     * String to identify this widget.
     */
    public static final String WIDGET_NAME = "DaySummaryWidget";
    /**
     * The IDs of active widgets of this type.
     */
    private static List<Integer> widgetIds = new LinkedList<>();


    /**
     * Called when a message is received. No extra action for this widget so call super.
     * @param context Context in which the receiver is running.
     * @param intent  The intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
    }


    /*
     * Called by AppWidgetHost. Make sure the current forecast is correct. If not then make request. Finally make sure
     * the current widgets are set correctly.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // If the service does not have a valid forecast then call the service and service will do the update
        // If service does have a valid forecast then carry on.
        if(DarkSkyService.forecast == null && DarkSkyService.locationError == null)
        {
            // With no forecast and no location error yet, the service is asked to fetch a forecast
            // and do the update itself, so widgets are left untouched here.
            DarkSkyService.action(context, String.format("widget:%s:update", WIDGET_NAME));
        }
        else
        {
            // For every widget called
            for(int i = 0; i < appWidgetIds.length; i++)
            {
                // widgetIds is static and lives only as long as the process; contains() keeps ids
                // from being added twice.
                int widgetId = appWidgetIds[i];
                // Keep track of the widget ids.
                if(!widgetIds.contains(widgetId))
                    widgetIds.add(new Integer(widgetId));

                // The forecast may be null when only a location error exists; applyForecast() then
                // shows the error layout.
                applyForecast(context, DarkSkyService.forecast, widgetId);
            }
        }
    }


    /* When the first widget added. */
    @Override
    public void onEnabled(Context context)
    {
        // Runs when the first widget of this type is added.
        DarkSkyService.action(context, String.format("widget:%s:enable", WIDGET_NAME));
        Analytics.initialize(context);
        Analytics.trackEvent(WIDGET_NAME ,"Enable");
    }


    @Override
    public void onDisabled(Context context)
    {
        // Runs when the last widget is removed, so every tracked id goes.
        widgetIds.clear();
        DarkSkyService.action(context, String.format("widget:%s:disable", WIDGET_NAME));
        Analytics.initialize(context);
        Analytics.trackEvent(WIDGET_NAME, "Disable");
    }


    @TargetApi(16)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // After a resize the widget is redrawn from the cached forecast only; nothing is fetched.
        if(DarkSkyService.forecast != null)
            applyForecast(context, DarkSkyService.forecast, appWidgetId);
    }


    @Override
    public void onDeleted(Context context, int[] ids)
    {
        super.onDeleted(context, ids);
        for (int id : ids)
            widgetIds.remove(new Integer(id));
    }


    /* Get the remote views. */
    private RemoteViews getRemoteViews(Context context, int minWidth, int minHeight)
    {

        // The size arguments have no effect here; the transparent layout is always returned.
        return new RemoteViews(context.getPackageName(), R.layout.day_summary_widget_transparent);

    }


    /*
     * Apply the current forecast to a single widget.
     */
    private void applyForecast(Context context, Forecast forecast, int widgetId)
    {
        Log.d(WIDGET_NAME, "applyForecast id=" + widgetId);

        // Button intents
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 and no flags, so every widget shares one PendingIntent for opening the
        // app.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        RemoteViews views;
        if(forecast != null)
        {
            // Get appropriate layout.
            views = new RemoteViews(context.getPackageName(), R.layout.day_summary_widget_transparent);
            int[] TextFieldIds = new int[]{ R.id.currentTemp, R.id.currentcondition, R.id.dayLabel1, R.id.precipLabel};
            // Update the appearance based on settings
            if (Settings.getWidgetTheme().compareToIgnoreCase("White on Dark") == 0)
            {
                views = new RemoteViews(context.getPackageName(), R.layout.day_summary_widget);
                // The 4 matches the length of TextFieldIds.
                for (int a = 0; a < 4; a++)
                    views.setTextColor(TextFieldIds[a], Color.WHITE);
                // dailyData[0] is read as today; an empty array would throw here.
                views.setImageViewResource(R.id.dayIcon, MainActivity.getWhiteIconResource(forecast.dailyData[0].icon()));
                views.setImageViewResource(R.id.imageView7, R.drawable.umbrella);
            } else if (Settings.getWidgetTheme().compareToIgnoreCase("Black on Light") == 0)
            {
                views = new RemoteViews(context.getPackageName(), R.layout.day_summary_widget_light);
                for (int a = 0; a < 4; a++)
                    views.setTextColor(TextFieldIds[a], Color.BLACK);
                views.setImageViewResource(R.id.dayIcon, MainActivity.getIconResource(forecast.dailyData[0].icon()));
                views.setImageViewResource(R.id.imageView7, R.drawable.umbrellablack);
            } else if (Settings.getWidgetTheme().compareToIgnoreCase("Black Transparent") == 0)
            {
                views = new RemoteViews(context.getPackageName(), R.layout.day_summary_widget_transparent);
                for (int a = 0; a < 4; a++)
                    views.setTextColor(TextFieldIds[a], Color.BLACK);
                views.setImageViewResource(R.id.dayIcon, MainActivity.getIconResource(forecast.dailyData[0].icon()));
                views.setImageViewResource(R.id.imageView7, R.drawable.umbrellablack);
            } else if (Settings.getWidgetTheme().compareToIgnoreCase("White Transparent") == 0)
            {
                views = new RemoteViews(context.getPackageName(), R.layout.day_summary_widget_transparent);
                for (int a = 0; a < 4; a++)
                    views.setTextColor(TextFieldIds[a], Color.WHITE);
                views.setImageViewResource(R.id.dayIcon, MainActivity.getWhiteIconResource(forecast.dailyData[0].icon()));
                views.setImageViewResource(R.id.imageView7, R.drawable.umbrella);
            }

            // Click anywhere on widget
            views.setOnClickPendingIntent(R.id.daysummarywidget, pendingIntent);

            views.setTextViewText(R.id.currentTemp, Forecast.temperatureString(forecast.temperatureAtTime(System.currentTimeMillis())));
            views.setTextViewText(R.id.currentcondition, forecast.current.summary() + ". " + forecast.dailyData[0].summary());
            views.setTextViewText(R.id.dayLabel1, Forecast.temperatureString(forecast.temperatureHigh()) + "/" + Forecast.temperatureString((forecast.temperatureLow())));
            // The probability is taken as a 0..1 fraction, so 0.37 shows as "37%".
            views.setTextViewText(R.id.precipLabel, ((int)Math.round(100 * forecast.dailyData[0].precipProbability())) + "%");
        }
        else // error
        {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_error);
            // Click anywhere to open the app.
            views.setOnClickPendingIntent(R.id.widgetErrorLayout, pendingIntent);
            // The location error takes priority over the generic message.
            views.setTextViewText(R.id.widgetError, (DarkSkyService.locationError != null ? DarkSkyService.locationError : "Unable to get forecast."));
        }


        // Update the widget
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views);

    }


}
