/*
 * Builds a compact widget showing the current temperature, a combined text summary of now and
 * today, today's high/low and rain chance, the address, and the last update time. buildWidgetViews
 * first tints all views from the widget's text color. It then grows the summary's line limit with
 * the available height, fills in the forecast values, and shows the location icon only for widgets
 * that follow the current location.
 */
package net.bravidex.darksky.widgets;

import app.cache.ForecastResult;
import app.forecast.model.WidgetConfig;
import app.widget2.ForecastWidgetProvider;
import app.data.forecast.DataPoint;
import app.data.forecast.WeatherForecast;

import android.app.PendingIntent;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import app.util.AppResources;

import net.bravidex.darksky.R;

public class DaySummaryWidget extends ForecastWidgetProvider {
    @Override
    public String getWidgetTag() {
        // Constant tag that separates this widget kind from the others in the package.
        return "day_summary";
    }
    
    @Override
    public RemoteViews buildWidgetViews(Context context, PendingIntent separateClickIntent, int width, int height, ForecastResult result) {
        WidgetConfig config = result.widget;
        int alpha = config.textColor;
        String packageName = context.getPackageName();
        RemoteViews widgetView = new RemoteViews(packageName, R.layout.widget_day_summary_layout);
        widgetView.setOnClickPendingIntent(R.id.daysummarywidget, separateClickIntent);
        applyBackground(widgetView, config);
        // The divider and the last-updated time use adjusted variants of the text color from
        // base-class helpers, while the icons are tinted with the color itself.
        widgetView.setInt(R.id.widget_horizontal_bar, "setBackgroundColor", getRefreshAlpha(alpha));
        widgetView.setInt(R.id.imageView7, "setColorFilter", alpha);
        widgetView.setTextColor(R.id.last_updated_time, getTextAlpha(alpha));
        widgetView.setInt(R.id.widget_current_location_icon, "setColorFilter", alpha);

        int[] textIds = { R.id.currentTemp, R.id.currentcondition, R.id.dayLabel1, R.id.precipLabel, R.id.widget_address };
        for (int id : textIds) {
            widgetView.setTextColor(id, alpha);
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        boolean zooming = metrics.scaledDensity != metrics.density;

        // 85 dp fits the layout with two summary lines. With font zoom, each of the 12 sp and 14
        // sp text rows adds the gap between its size converted to dp and its nominal value.
        int baseHeight = 85;
        if (zooming) {
            baseHeight += AppResources.spToDp(metrics, 12) - 12;
            baseHeight += AppResources.spToDp(metrics, 14) - 14;
        }

        if (height > baseHeight) {
            int maxLines = 2;
            int singleLineAdditionalHeight = AppResources.spToDp(metrics, 12) + 1;
            // Each extra line costs the 12 sp height in dp plus 1. Example, when that conversion
            // gives 12: the step is 13, and a widget 120 dp tall gets 2 + (120 - 85) / 13 = 2 + 2
            // = 4 lines.
            maxLines += (height - baseHeight) / singleLineAdditionalHeight;
            widgetView.setInt(R.id.currentcondition, "setMaxLines", maxLines);
        }
        else {
            widgetView.setInt(R.id.currentcondition, "setMaxLines", 2);
        }

        WeatherForecast forecast = result.forecast;
        long now = System.currentTimeMillis();
        final boolean auto = result.widget.usesFeelsLike();
        // The large temperature comes from getTemperatureAt for the present moment, while the
        // last-updated time further down comes from the currently point.
        widgetView.setTextViewText(R.id.currentTemp, AppResources.formatTemperature(forecast.getTemperatureAt(now, auto)));
        DataPoint daily = forecast.daily[0];
        // The current summary and the daily[0] summary are joined into one paragraph, which is cut
        // at the line limit set above.
        widgetView.setTextViewText(R.id.currentcondition, forecast.currently.summary + ". " + daily.summary);
        widgetView.setTextViewText(R.id.dayLabel1, AppResources.formatTemperature(daily.getTemperatureHigh(auto)) + "/" + AppResources.formatTemperature(daily.getTemperatureLow(auto)));
        widgetView.setTextViewText(R.id.precipLabel, (int) Math.round(daily.precipProbability * 100.0) + "%");
        widgetView.setTextViewText(R.id.widget_address, getLocationName(context, result.widget, false));
        widgetView.setTextViewText(R.id.last_updated_time, AppResources.formatClockTime(forecast.currently.getDate()));

        applyIcon(context, widgetView, R.id.current_icon, result.widget, forecast.currently, false, forecast.isDaytime());
        if (result.followsCurrentLocation()) {
            widgetView.setViewVisibility(R.id.widget_current_location_icon, View.VISIBLE);
        }
        else {
            widgetView.setViewVisibility(R.id.widget_current_location_icon, View.GONE);
        }

        applyRefreshButtons(context, widgetView, alpha, result, R.id.refresh_button_overlay);

        return widgetView;
    }
}
