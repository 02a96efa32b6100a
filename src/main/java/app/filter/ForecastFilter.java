package app.filter;

import app.data.forecast.WeatherForecast;

/**
 * Decides whether a cached forecast may be used for a fetch, or must be loaded again.
 */
public interface ForecastFilter {
    /** True when the forecast must be loaded again for the given latitude and longitude. */
    boolean needsReload(WeatherForecast forecast, double latitude, double longitude);

    /** True when the forecast can be shown at all. */
    boolean isUsable(WeatherForecast forecast);
}
