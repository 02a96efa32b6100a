/*
 * Bundles what a filtered forecast fetch produced: the forecast, whether it can be used now, and
 * the place's label.
 */
package app.filter;

import app.data.forecast.WeatherForecast;

/**
 * The result of a filtered forecast fetch: the forecast, whether it is usable now, and the
 * place's label.
 */
public class ForecastItem {
    public final WeatherForecast forecast;
    public final boolean usable;
    public final String label;

    public ForecastItem(WeatherForecast forecast, boolean usable, String label) {
        this.forecast = forecast;
        this.usable = usable;
        this.label = label;
    }
}
