/*
 * Calls the forecast client directly against a local server and checks the parsed forecasts:
 * current data for two places, a single day by timestamp, the FAQ endpoint, and a port with
 * nothing listening.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import app.StubServer;
import app.api.WeatherApi;
import app.cache.DebugSettings;
import app.data.forecast.WeatherForecast;
import app.util.UnitConverter;

import java.net.ServerSocket;

import net.bravidex.darksky.DarkSkyApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The app's client against stubs/server/stub_server.py, reached through the forecast endpoint setting.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ForecastApiTest {
    StubServer server;
    DebugSettings settings;

    @Before public void startServer() throws Exception {
        server = new StubServer();
        // With the unit system set to auto, units follow the place, which is why San Francisco
        // comes back in us and Sydney in si.
        UnitConverter.currentSystem = "auto";
        // use() returns the DebugSettings it applied, kept so a test can point the forecast URL
        // elsewhere.
        settings = server.use();
    }

    @After public void stopServer() { server.stop(); }

    /**
     * A time of 0 gives the current forecast; the status must be 200 before the body is parsed as
     * JSON.
     */
    static WeatherForecast fetch(float lat, float lon, long time) throws Exception {
        FetchResult r = WeatherApi.fetchForecast(lat, lon, time, false, DarkSkyApp.requestOptions, "test", ForecastApi.legacyKey);
        assertEquals(200, r.statusCode);
        return new WeatherForecast(new JSONObject((String) r.body));
    }

    @Test public void forecastsForTwoPlacesAndADay() throws Exception {
        WeatherForecast sf = fetch(37.7749f, -122.4194f, 0), syd = fetch(-33.8688f, 151.2093f, 0);
        assertEquals(37.7749, sf.latitude, 1e-4);
        assertEquals(151.2093, syd.longitude, 1e-4);
        assertEquals(8, sf.daily.length);
        assertEquals(61, syd.minutely.length);
        assertEquals("us", sf.units);
        assertEquals("si", syd.units);
        assertNotEquals(sf.currently.temperature, syd.currently.temperature, 0.01);
        WeatherForecast day = fetch(37.7749f, -122.4194f, 1_600_000_000L);
        // The request time is in seconds and currently.time comes back in milliseconds, so
        // 1,600,000,000 becomes 1,600,000,000,000.
        assertEquals(1_600_000_000_000L, day.currently.time);
        assertEquals(24, day.hourly.length);
        assertEquals(200, WeatherApi.fetchFaq().statusCode);
    }

    @Test public void closedPortGivesNoAnswer() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, which closes again when the try block ends,
        // leaving nothing there to answer.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        settings.setForecastUrl("http://127.0.0.1:" + port);
        FetchResult r = WeatherApi.fetchForecast(1f, 2f, 0, false, DarkSkyApp.requestOptions, "test", ForecastApi.legacyKey);
        // The failed connection is reported as status -1 with a null body, not as an exception.
        assertEquals(-1, r.statusCode);
        assertNull(r.body);
    }
}
