/*
 * Default filter for WidgetForecastLoader. A forecast that AppResources does not consider valid
 * always reloads. One younger than two minutes never reloads. Beyond that age, it reloads once it
 * reaches half the widget class's update interval. A forecast is usable when it is fresh for that
 * widget class.
 */
package app.forecast.widget;

import app.data.forecast.WeatherForecast;
import app.filter.ForecastFilter;

import app.util.AppResources;

public class ConditionalForecastFilter implements ForecastFilter {
    public final Class widgetClass;

    public ConditionalForecastFilter(WidgetForecastLoader loader, Class widgetClass) {
        this.widgetClass = widgetClass;
    }

    public boolean needsReload(WeatherForecast forecast, double latitude, double longitude) {
        if (!AppResources.isValid(forecast)) {
            return true;
        } else {
            long forecastAge = forecast.getAgeMillis();

            // 120000 ms is two minutes, so rapid repeated refreshes reuse the forecast even if the
            // interval is short.
            if (forecastAge < 120000) {
                return false;
            } else {
                // Reload once half of the widget's update interval has passed
                long requiredInterval = (AppResources.getUpdateInterval(forecast, widgetClass) / 2);
                // With a 3600000 ms interval the threshold is 1800000 ms, so a 40-minute-old
                // forecast reloads and a 20-minute-old one does not.
                return forecastAge >= requiredInterval;
            }
        }
    }

    public boolean isUsable(WeatherForecast forecast) {
        return AppResources.isFresh(forecast, widgetClass);
    }
}
