/*
 * Filter for loader mode 1, which manual refreshes use. It reloads a missing forecast, or any
 * forecast older than 30 seconds, and treats a forecast as usable when it is fresh for the widget
 * class.
 */
package app.forecast.widget;

import app.data.forecast.WeatherForecast;
import app.filter.ForecastFilter;

import app.util.AppResources;

public class OldForecastFilter implements ForecastFilter {
    public final Class widgetClass;

    public OldForecastFilter(WidgetForecastLoader loader, Class widgetClass) {
        this.widgetClass = widgetClass;
    }

    public boolean needsReload(WeatherForecast forecast, double latitude, double longitude) {
        if (forecast == null) {
            return true;
        } else {
            long forecastAge = forecast.getAgeMillis();
            // The comparison is strict, so a forecast aged exactly 30000 ms is kept.
            return forecastAge > 30000;
        }
    }

    public boolean isUsable(WeatherForecast forecast) {
        return AppResources.isFresh(forecast, widgetClass);
    }
}
