/*
 * Builds the remote view for a small single-value widget from a cached forecast result. The
 * current-conditions block supplies the weather icon and one number, chosen by the widget's
 * configured subtype. The widget config supplies the text color and background, and tapping
 * anywhere on the widget fires the refresh intent that is passed in. Wind and pressure readings
 * shrink the number and fill a separate units label. Other readings append a degree or percent
 * sign, or nothing for UV index, and hide that label.
 */
package net.bravidex.darksky.widgets;

import app.cache.ForecastResult;
import app.forecast.model.WidgetConfig;
import app.widget2.ForecastWidgetProvider;
import app.data.forecast.DataPoint;
import app.util.WeatherMetric;
import app.util.UnitConverter;

import android.app.PendingIntent;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.util.AppResources;

import java.util.Locale;

import net.bravidex.darksky.R;

public class SmallConditionWidget extends ForecastWidgetProvider {
    @Override
    public String getWidgetTag() {
        return "small_condition";
    }

    @Override
    public RemoteViews buildWidgetViews(Context context, PendingIntent refreshIntent, int width, int height, ForecastResult weatherData) {
        final WidgetConfig widgetPreferences = weatherData.widget;
        final DataPoint currentBlock = weatherData.forecast.currently;

        final RemoteViews result = new RemoteViews(context.getPackageName(),
                R.layout.widget_small_condition);

        // The click handler is attached to the root layout id, so a tap anywhere on the widget
        // sends the refresh intent.
        result.setOnClickPendingIntent(R.id.widget_small_condition, refreshIntent);
        result.setTextColor(R.id.value_text, widgetPreferences.textColor);
        result.setTextColor(R.id.units_text, widgetPreferences.textColor);

        this.applyBackground(result, widgetPreferences);
        applyIcon(context, result, R.id.icon, widgetPreferences, currentBlock, false, weatherData.forecast.isDaytime());

        String value = "";
        String units = null;
        // A subtype outside 0 to 10 matches no case, so the value stays an empty string and units
        // stay null, giving a blank 24sp label with the units label hidden.
        switch (widgetPreferences.subtype) {
            case 0: // temperature
                value = AppResources.formatMetric(currentBlock, WeatherMetric.TEMPERATURE) + "°";
                break;
            case 1: // feels like
                value = AppResources.formatMetric(currentBlock, WeatherMetric.FEELS_LIKE_TEMPERATURE) + "°";
                break;
            case 2: // precip probability
                value = AppResources.formatMetric(currentBlock, WeatherMetric.PRECIPITATION_PERCENTAGE) + "%";
                break;
            case 3: // dew point
                value = AppResources.formatMetric(currentBlock, WeatherMetric.DEW_POINT) + "°";
                break;
            case 4: // wind speed
                value = AppResources.formatMetric(currentBlock, WeatherMetric.WIND);
                // The wind unit is looked up from the block's timezone, so the label follows the
                // location's region rather than a fixed unit.
                units = UnitConverter.getWindUnit(currentBlock.timezone);
                break;
            case 5: // wind gust
                value = AppResources.formatMetric(currentBlock, WeatherMetric.WIND_GUST);
                units = UnitConverter.getWindUnit(currentBlock.timezone);
                break;
            case 6: // cloud cover
                value = AppResources.formatMetric(currentBlock, WeatherMetric.CLOUD_COVER) + "%";
                break;
            case 7: // humidity
                value = AppResources.formatMetric(currentBlock, WeatherMetric.HUMIDITY) + "%";
                break;
            case 8: // pressure
                value = AppResources.formatMetric(currentBlock, WeatherMetric.PRESSURE);
                units = UnitConverter.getPressureUnit(currentBlock.timezone);
                break;
            case 9: // inHg
                // This case divides the pressure value by 33.86 and formats it to two decimals
                // with the US locale, so the decimal separator is always a period; for example
                // 1013.25 / 33.86 gives "29.92".
                value = String.format(Locale.US, "%.2f", AppResources.getMetricValue(currentBlock, WeatherMetric.PRESSURE) / 33.86);
                units = "inHg";
                break;
            case 10: // UV index
                value = AppResources.formatMetric(currentBlock, WeatherMetric.UV_INDEX);
                break;
        }

        result.setTextViewText(R.id.value_text, value);

        // Units are null exactly when the chosen case set none. Those values get the larger 24sp
        // text and the units label is removed from layout with GONE. When units are set, the value
        // drops to 20sp to leave room beside the visible units label.
        if (units == null) {
            result.setTextViewTextSize(R.id.value_text, TypedValue.COMPLEX_UNIT_SP, 24);
            result.setViewVisibility(R.id.units_text, View.GONE);
        } else {
            result.setTextViewTextSize(R.id.value_text, TypedValue.COMPLEX_UNIT_SP, 20);
            result.setTextViewText(R.id.units_text, units);
            result.setViewVisibility(R.id.units_text, View.VISIBLE);
        }

        return result;
    }
}
