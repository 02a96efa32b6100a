/*
 * Builds a widget for the next-hour forecast, drawing it as a bitmap from the forecast and the
 * widget's text color. When the forecast has no next-hour data, it stores an explanatory message
 * on the result and returns the base class's error views instead. Otherwise updateViews applies
 * colors, the location icon, the bitmap, the refresh buttons, the address and the update time.
 * Disabling the widget also cancels the alarm handled by AlarmReceiver.
 */
package net.bravidex.darksky.widgets;

import app.cache.ForecastResult;
import app.forecast.model.WidgetConfig;
import app.ui.timeline.TextBitmapRenderer;
import app.widget2.ForecastWidgetProvider;
import app.data.forecast.WeatherForecast;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import app.util.AppResources;

import net.bravidex.darksky.R;
import net.bravidex.darksky.receivers.AlarmReceiver;

public class NextHourWidget extends ForecastWidgetProvider {
    @Override
    public String getWidgetTag() {
        // Constant tag that separates this widget kind from the others in the package.
        return "next_hour";
    }

    @Override
    public RemoteViews buildWidgetViews(Context context, PendingIntent separateClickIntent, int width, int height, ForecastResult result) {
        
        int alpha = result.widget.textColor;
        // Without next-hour data, the error text is written into the result object itself before
        // the error views are built. The message depends on whether the forecast flags the source
        // as unavailable.
        if (!AppResources.hasNextHourData(result.forecast)) {
            if (result.forecast.darkSkyUnavailable) {
                result.errorMessage = context.getString(R.string.next_hour_unavailable_radar_station_down);
            }
            else {
                result.errorMessage = context.getString(R.string.next_hour_unavailable_default);
            }

            return buildErrorViews(context, result, separateClickIntent);
        }

        String packageName = context.getPackageName();
        RemoteViews widgetView = new RemoteViews(packageName, R.layout.widget_next_hour_layout);
        widgetView.setOnClickPendingIntent(R.id.nexthourwidget, separateClickIntent);

        // The graph area is 16 dp narrower and 23 dp shorter than the widget. It is passed in dp
        // together with the display density.
        int graphWidth = width - 16;
        int graphHeight = height - 23;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Bitmap bitmap = null;
        try {
            TextBitmapRenderer renderer = new TextBitmapRenderer(metrics.density, graphWidth, graphHeight);
            bitmap = renderer.render(context, result.forecast, alpha);
        }
        catch (Exception ignored) {
        }

        updateViews(context, widgetView, result, bitmap);

        return widgetView;
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        AlarmReceiver.cancelAlarm(context);
    }

    /**
     * Writes the styling and content into a view built from the next-hour layout, reading that
     * layout's view ids. The bitmap argument fills the graph image as given, including null.
     */
    public void updateViews(Context context, RemoteViews widgetView, ForecastResult result, Bitmap bitmap) {
        WidgetConfig config = result.widget;
        int alpha = config.textColor;

        applyBackground(widgetView, result.widget);
        widgetView.setInt(R.id.widget_horizontal_bar, "setBackgroundColor", getRefreshAlpha(alpha));
        widgetView.setTextColor(R.id.widget_address, alpha);
        widgetView.setTextColor(R.id.currentcondition, alpha);
        widgetView.setTextColor(R.id.last_updated_time, getTextAlpha(alpha));
        widgetView.setInt(R.id.widget_current_location_icon, "setColorFilter", alpha);

        // The location icon shows only on a widget that follows the current location.
        if (!result.followsCurrentLocation()) {
            widgetView.setViewVisibility(R.id.widget_current_location_icon, View.GONE);
        }
        else {
            widgetView.setViewVisibility(R.id.widget_current_location_icon, View.VISIBLE);
        }

        widgetView.setImageViewBitmap(R.id.graphPainting, bitmap);

        applyRefreshButtons(context, widgetView, alpha, result, R.id.refresh_button_overlay);

        WeatherForecast forecast = result.forecast;
        String address = getLocationName(context, result.widget, false);

        // The update time comes from the currently point's date, formatted as a clock time.
        widgetView.setTextViewText(R.id.last_updated_time, AppResources.formatClockTime(forecast.currently.getDate()));
        widgetView.setTextViewText(R.id.widget_address, address);
    }
}
