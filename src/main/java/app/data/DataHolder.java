/*
 * Wraps one WeatherForecast reference that is fixed at construction; toString returns an empty
 * string.
 */
package app.data;

import app.data.forecast.WeatherForecast;

public class DataHolder {
    public final WeatherForecast data;

    public DataHolder(WeatherForecast data_) {
        data = data_; }

    @Override public String toString() {
        return ""; }
}
