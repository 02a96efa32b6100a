/*
 * Background task that sends one weather report through WeatherApi.reportWeather, using the values
 * fixed at construction.
 */
package app.forecast;

import app.api.WeatherApi;
import app.data.forecast.WeatherForecast;

import android.os.AsyncTask;

/**
 * Sends the user's weather report (the condition shown on the chosen tile plus fog, lightning and
 * hail) for the forecast's place, with the install id.
 */
public class ConditionWidgetTask extends AsyncTask<Void, Void, Void> {
    public final WeatherForecast forecast;
    public final String condition;
    public final boolean fog, lightning, hail;
    public final String id;

    public ConditionWidgetTask(WeatherForecast forecast, String condition, boolean fog, boolean lightning, boolean hail, String id) {
        this.forecast = forecast;
        this.condition = condition;
        this.fog = fog;
        this.lightning = lightning;
        this.hail = hail;
        this.id = id;
    }

    @Override
    public Void doInBackground(Void... params) {
        // The result is discarded. reportWeather turns failures into a -1 result rather than
        // throwing, so a failed report ends without notice.
        WeatherApi.reportWeather(forecast, condition, fog, lightning, hail, id);
        return null;
    }
}
