/*
 * Names eleven weather quantities, from temperature through precipitation rate to pressure.
 */
package app.util;

public enum WeatherMetric {
    TEMPERATURE,
    FEELS_LIKE_TEMPERATURE,
    PRECIPITATION_PERCENTAGE,
    WIND,
    WIND_GUST,
    HUMIDITY,
    DEW_POINT,
    UV_INDEX,
    CLOUD_COVER,
    PRECIPITATION_RATE,
    PRESSURE
}
