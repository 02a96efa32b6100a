/*
 * Builds the forecast server's request URLs and hands them to ForecastApi, returning the
 * FetchResult it gives back. baseUrl reads the endpoint setting on every call, so a changed
 * setting applies to the next request. Forecast and FAQ reads go through ForecastApi's fetch
 * methods. The weather report is instead posted as a JSON body through ForecastApi.request.
 */
package app.api;

import app.data.forecast.WeatherForecast;
import app.net.FetchResult;
import app.net.ForecastApi;
import app.util.UnitConverter;

import java.util.Locale;

import net.bravidex.darksky.DarkSkyApp;

import org.json.JSONObject;

/**
 * Requests to the forecast server, whose base URL is the forecast endpoint setting.
 */
public final class WeatherApi {
    // Keys stay in their stored form; the app's key helpers turn them into request keys.
    public static final String keyMapB = "YOUR_MESSAGES_KEY";
    public static final String keyReport = "YOUR_SEARCH_KEY";

    public static String baseUrl() {
        return DarkSkyApp.getDebugSettings().getForecastUrl();
    }

    /**
     * time 0 asks for the forecast now, any other value (epoch seconds) for that day in the past
     * or future; extendHourly asks for a week of hours; options are extra query parameters.
     */
    public static FetchResult fetchForecast(float lat, float lon, long time, boolean extendHourly, String options, String tag, String key) {
        // Locale.US keeps a decimal point in the coordinates whatever the device locale, and %.4f
        // rounds them, so a latitude of 37.77493 is sent as 37.7749. The time and extend
        // parameters are added only when set. Options are appended after an ampersand exactly as
        // given, so they must already be in key=value form.
        String url = String.format(Locale.US, "%s/forecast?k=%s&lat=%.4f&lon=%.4f&units=%s", baseUrl(), key, lat, lon, UnitConverter.currentSystem)
                + (time != 0 ? "&time=" + time : "") + (extendHourly ? "&extend=hourly" : "")
                + (options == null || options.isEmpty() ? "" : "&" + options);
        return ForecastApi.fetchForecast(url, null, tag);
    }

    public static FetchResult fetchFaq() {
        return ForecastApi.fetch(baseUrl() + "/internal/faq.json", 0, DarkSkyApp.appContext, "faq", false, 0);
    }

    /** Sends what the user saw at the forecast's place; the answer carries nothing the app reads. */
    public static FetchResult reportWeather(WeatherForecast forecast, String condition, boolean fog, boolean lightning, boolean hail, String id) {
        // Any exception, whether from building the JSON or from the request, ends as a FetchResult
        // with status -1 and no body, so callers never see an exception.
        try {
            // The time field is the moment of sending in epoch seconds. forecastIcon is empty when
            // the forecast has no current conditions.
            JSONObject o = new JSONObject().put("latitude", forecast.latitude).put("longitude", forecast.longitude)
                    .put("condition", condition).put("fog", fog).put("lightning", lightning).put("hail", hail).put("id", id)
                    .put("forecastIcon", forecast.currently != null ? forecast.currently.icon : "")
                    .put("time", System.currentTimeMillis() / 1000);
            return ForecastApi.request(baseUrl() + "/report", o.toString(), 0, null, "report", true, 0);
        } catch (Exception e) {
            return new FetchResult(-1, null);
        }
    }
}
