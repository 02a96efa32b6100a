/*
 * Home-screen widget provider that shows the coming hour of precipitation from the forecast held
 * in static fields of DarkSkyService. Lifecycle callbacks send text commands of the form
 * "widget:NextHourWidget:<verb>" to the service. Once a forecast or a location error exists,
 * onUpdate and size changes render widgets through applyForecast. applyForecast picks a layout by
 * theme, draws the graph bitmap with NextHourWidgetGraph, fills in the summary and update time,
 * and pushes the RemoteViews. Without a forecast it shows the error layout instead. A static list
 * tracks the ids of widgets that have been rendered.
 */
package net.bravidex.darksky;

import net.bravidex.darksky.services.DarkSkyService;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class NextHourWidget extends AppWidgetProvider
{
    static final String TAG = "NextHourWidget";
    public static final String WIDGET_NAME = "NextHourWidget";
    /**
     * Static, so it is shared by every provider instance the system creates; ids are added in
     * onUpdate, removed in onDeleted and cleared in onDisabled.
     */
    private static List<Integer> widgetIds = new LinkedList<Integer>();


    public NextHourWidget()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
    }


    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // With nothing to show yet, the service is asked to update instead of rendering; when only
        // a location error exists, the else branch still runs and applyForecast shows that error.
        if (DarkSkyService.forecast == null && DarkSkyService.locationError == null)
        {
            DarkSkyService.action(context, String.format("widget:%s:update", WIDGET_NAME));
        }
        else
        {
            for (int i=0; i<appWidgetIds.length; i++)
            {
                int widgetId = appWidgetIds[i];
                // The contains check keeps each id in the list at most once across repeated
                // updates.
                if (!widgetIds.contains(widgetId))
                    widgetIds.add(new Integer(widgetId));

                applyForecast(context, DarkSkyService.forecast, widgetId);
            }
        }
    }


    public void onEnabled(Context context)
    {
        Log.d(TAG, "onEnabled");
        // Enabled fires when the first instance is placed, so the service is told to start serving
        // this widget before updates arrive.
        DarkSkyService.action(context, String.format("widget:%s:enable", WIDGET_NAME));
        Analytics.initialize(context);
        Analytics.trackEvent(WIDGET_NAME, "Enable");
    }

    public void onDisabled(Context context)
    {
        Log.d(TAG, "onDisabled");
        // Disabled fires once the last instance is removed, so the id list is emptied before the
        // service is told.
        widgetIds.clear();
        DarkSkyService.action(context, String.format("widget:%s:disable", WIDGET_NAME));
        Analytics.initialize(context);
        Analytics.trackEvent(WIDGET_NAME, "Disable");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
        for (int widgetId : appWidgetIds)
        {
            Log.d(TAG, "onDeleted: " + widgetId);
            // Boxing matters here: remove(Integer) removes by value, whereas remove(int) would
            // remove by index.
            widgetIds.remove(new Integer(widgetId));
        }
    }

    @TargetApi(16)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {
        Log.d("Widget:", "Changed dimensions");

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // A resize only redraws when a forecast is already loaded; the graph is then rebuilt at
        // the new minimum size.
        if ( DarkSkyService.forecast != null )
            applyForecast(context, DarkSkyService.forecast, appWidgetId);
    }


    private void applyForecast(Context context, Forecast forecast, int widgetId)
    {
        Log.d(TAG, "applyForecast id=" + widgetId + " forecast=" + forecast);
        RemoteViews view;
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The minimum width and height in the widget options are in dp; the graph scales them by
        // screen density.
        Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        if (forecast != null)
        {
            // Default layout
            view = new RemoteViews(context.getPackageName(), R.layout.next_hour_widget);

            // Pick layout and text color for the widget theme
            if (Settings.getWidgetTheme().compareToIgnoreCase("White on Dark") == 0)
            {
                view = new RemoteViews(context.getPackageName(), R.layout.next_hour_widget);
                view.setTextColor(R.id.currentcondition, Color.WHITE);
            }
            else if (Settings.getWidgetTheme().compareToIgnoreCase("Black on Light") == 0)
            {
                view = new RemoteViews(context.getPackageName(), R.layout.next_hour_widget_light);
                view.setTextColor(R.id.currentcondition, Color.BLACK);
            }
            else if (Settings.getWidgetTheme().compareToIgnoreCase("Black Transparent") == 0)
            {
                view = new RemoteViews(context.getPackageName(), R.layout.next_hour_widget_transparent);
                view.setTextColor(R.id.currentcondition, Color.BLACK);
            }
            else if (Settings.getWidgetTheme().compareToIgnoreCase("White Transparent") == 0)
            {
                view = new RemoteViews(context.getPackageName(), R.layout.next_hour_widget_transparent);
                view.setTextColor(R.id.currentcondition, Color.WHITE);
            }

            // A theme string matching none of the four names falls through with the default layout
            // and its own text color; in every layout, tapping the widget root opens MainActivity.
            view.setOnClickPendingIntent(R.id.nexthourwidget, pendingIntent);

            float density = context.getResources().getDisplayMetrics().density;
            // Both size arguments reduce to the option minimums, e.g. a 250 x 110 dp widget at
            // density 2 yields a 500 x 220 px graph.
            NextHourWidgetGraph graph = new NextHourWidgetGraph(density, (minWidth+minWidth)/2, (minHeight+minHeight)/2);

            Bitmap graphBitmap;

            // Returns either a new bitmap with the rain curve over the axes or, when there is no
            // rain to plot, the axes bitmap alone.
            graphBitmap = graph.applyForecastImage(forecast);

            // The text under the graph is the current summary only when there are at least 60
            // minute points and none brings precipitation in the next hour; otherwise it is
            // nextHourText.
            view.setImageViewBitmap(R.id.graphPainting, graphBitmap);

            // --- show the current summary
            if (forecast.minutelyData.length >= 60 && !forecast.isNextHourPrecip())
            {
                // No precipitation in the next hour
                view.setTextViewText(R.id.currentcondition, forecast.current.summary());
            }
            else
            {
                // Show nextHourText
                view.setTextViewText(R.id.currentcondition, forecast.nextHourText());
            }

            Calendar calendar = Calendar.getInstance();
            // Shows the local time of this render in 24-hour form with a two-digit minute, e.g.
            // 9:05 or 17:30.
            view.setTextViewText(R.id.updateTime, String.format("%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
        }
        else
        {
            view = new RemoteViews(context.getPackageName(), R.layout.widget_error);
            view.setOnClickPendingIntent(R.id.widgetErrorLayout, pendingIntent);

            // The location error text takes priority; otherwise a generic message covers the
            // missing forecast.
            String error = DarkSkyService.locationError != null ? DarkSkyService.locationError : "Sorry, unable to get forecast.";
            view.setTextViewText(R.id.widgetError, error);
        }

        // Each call replaces the widget's whole view, so every branch above must set everything
        // the layout needs.
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, view);
    }
}
