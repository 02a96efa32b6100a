/*
 * Tests WeatherForecast parsing under Robolectric so the org.json and Android classes are
 * available. forecastJson builds a full document with two minutely points, three hourly points,
 * one day and two alerts; one test checks parsed and derived values, the other checks that
 * unparseable input keeps the defaults and that the unavailable flag and its message are read.
 */
package app.data.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WeatherForecastTest {
    /**
     * Seconds since epoch; parsed times are in milliseconds, which is why the checks multiply by
     * 1000.
     */
    static final long NOW = 1_700_000_000L;

    static JSONObject point(long time, double temp) throws Exception {
        return new JSONObject().put("time", time).put("temperature", temp)
                .put("apparentTemperature", temp - 2).put("summary", "Clear");
    }

    static JSONObject forecastJson() throws Exception {
        JSONArray hours = new JSONArray();
        // Hourly temperatures 10, 14 and 18 at NOW, one hour later and two hours later.
        for (int i = 0; i < 3; i++) hours.put(point(NOW + 3600L * i, 10 + 4 * i));
        // NOW lies between sunrise and sunset, which the isDaytime assertion relies on.
        JSONObject day = new JSONObject().put("time", NOW).put("sunriseTime", NOW - 3600)
                .put("sunsetTime", NOW + 3600).put("temperatureHigh", 20);
        // The second alert has no time or expiry, while the first runs for 60 seconds from NOW.
        JSONArray alerts = new JSONArray()
                .put(new JSONObject().put("title", "Flood Watch").put("time", NOW).put("expires", NOW + 60))
                .put(new JSONObject().put("title", "red flag warning"));
        return new JSONObject().put("latitude", 37.5).put("longitude", -122.25).put("timezone", "America/Los_Angeles")
                .put("flags", new JSONObject().put("units", "si"))
                .put("currently", point(NOW, 10))
                .put("minutely", new JSONObject().put("summary", "Dry").put("icon", "clear-day")
                        .put("data", new JSONArray().put(point(NOW, 10)).put(point(NOW + 60, 10))))
                .put("hourly", new JSONObject().put("summary", "Warming").put("data", hours))
                .put("daily", new JSONObject().put("summary", "Mild week").put("data", new JSONArray().put(day)))
                .put("alerts", alerts);
    }

    @Test
    public void parsesEverySectionAndDerivesValues() throws Exception {
        WeatherForecast f = new WeatherForecast(forecastJson().toString());
        assertEquals(37.5, f.latitude, 0);
        assertEquals("si", f.units);
        // currently.timezone is expected to hold the units flag "si", not the document's timezone
        // string.
        assertEquals("si", f.currently.timezone);
        assertEquals(NOW * 1000L, f.currently.time);
        assertEquals(2, f.minutely.length);
        assertEquals("Dry", f.minutelySummary);
        assertEquals(3, f.hourly.length);
        assertEquals("Mild week", f.dailySummary);
        assertEquals((NOW + 60) * 1000L, f.alerts[0].expiresMillis);
        // Only the Flood Watch is active; the untimed red flag warning is left out.
        assertEquals(1, f.getActiveAlerts().size());
        assertEquals("Flood Watch", f.getActiveAlerts().get(0).title);
        assertTrue(f.isDaytime());
        // halfway through the first hour, and halfway through the last one
        assertEquals(12.0, f.getTemperatureAt((NOW + 1800) * 1000L), 1e-9);
        // 5400 s is halfway between the 14 and 18 points, giving 16.
        assertEquals(16.0, f.getTemperatureAt((NOW + 5400) * 1000L), 1e-9);
        // A window of four slots from index 0: slot 1 is the second hour's 14, and slot 3 lies
        // past the three hours and stays 0.
        double[] window = f.getValues("temperature", 0, 4, true);
        assertEquals(14.0, window[1], 0);
        assertEquals(0.0, window[3], 0);
    }

    @Test
    public void malformedDocumentsKeepDefaults() throws Exception {
        // Unparseable text must not throw: the arrays stay empty and currently stays null.
        WeatherForecast broken = new WeatherForecast("{not json");
        assertEquals(0, broken.hourly.length);
        assertEquals(0, broken.alerts.length);
        assertNull(broken.currently);

        JSONObject o = forecastJson();
        // The flag's value becomes darkSkyUnavailableMessage and its presence sets
        // darkSkyUnavailable.
        o.getJSONObject("flags").put("darksky-unavailable", "Service down");
        o.put("alerts", new JSONArray());
        // Uses the constructor that takes a JSONObject instead of a string.
        WeatherForecast down = new WeatherForecast(o);
        assertTrue(down.darkSkyUnavailable);
        assertEquals("Service down", down.darkSkyUnavailableMessage);
        // An empty alerts array yields no active alerts at all.
        assertFalse(down.getActiveAlerts().iterator().hasNext());
    }
}
