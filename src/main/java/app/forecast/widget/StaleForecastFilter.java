/*
 * Filter for loader mode 3. It reloads a missing forecast, or any forecast older than two minutes,
 * and accepts a forecast as usable only when it is fresh for the widget class.
 */
package app.forecast.widget;

import app.data.forecast.WeatherForecast;
import app.filter.ForecastFilter;

import app.util.AppResources;

public class StaleForecastFilter implements ForecastFilter {
    public final Class widgetClass;

    public StaleForecastFilter(WidgetForecastLoader context, Class widgetClass) {
        this.widgetClass = widgetClass;
    }

    public boolean needsReload(WeatherForecast forecast, double latitude, double longitude) {
        if (forecast == null) {
            return true;
        } else {
            long forecastAge = forecast.getAgeMillis();
            // The comparison is strict, so a forecast aged exactly 120000 ms is kept.
            return forecastAge > 120000;
        }
    }

    public boolean isUsable(WeatherForecast forecast) {
        return AppResources.isFresh(forecast, widgetClass);
    }
}
