package net.bravidex.darksky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.api.WeatherApi;
import app.cache.AppPrefs;
import app.cache.DebugSettings;
import app.data.forecast.DataPoint;
import app.data.forecast.GeoPlace;
import app.data.forecast.WeatherForecast;
import app.net.ForecastApi;
import app.net.FetchResult;
import app.ui.timeline.ForecastView;
import app.ui.timeline.TimelineView2;
import app.util.AppResources;
import app.util.UnitConverter;
import app.util.WeatherMetric;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.bravidex.darksky.ui.ExpandableDaySectionView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// Forecast pages for two saved places against stubs/server/stub_server.py; each shows what the server computed for it.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ForecastTabTest {
    Process server;

    @Before public void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/server/stub_server.py", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        UnitConverter.currentSystem = "auto";
        DebugSettings settings = DarkSkyApp.getDebugSettings();
        settings.debugMode = true;
        settings.setForecastUrl("http://127.0.0.1:" + port);
    }

    @After public void stopServer() { server.destroy(); }

    static WeatherForecast fetch(GeoPlace p) {
        FetchResult r = WeatherApi.fetchForecast((float) p.latitude, (float) p.longitude, 0, false, DarkSkyApp.requestOptions, "test", ForecastApi.legacyKey);
        assertEquals(200, r.statusCode);
        return new WeatherForecast((String) r.body);
    }

    @Test public void eachSavedPlaceShowsItsOwnForecast() throws Exception {
        AppPrefs.initPrefs(RuntimeEnvironment.getApplication());
        AppPrefs.setSavedLocationsTabs(new ArrayList<>(Arrays.asList(
                new GeoPlace("San Francisco", 37.7749, -122.4194, 0), new GeoPlace("Sydney", -33.8688, 151.2093, 1))));
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
        FragmentActivity activity = controller.get();
        activity.setTheme(R.style.BaseTheme_App);
        FrameLayout root = new FrameLayout(activity);
        List<GeoPlace> places = AppPrefs.getSavedLocationsTabs();
        assertEquals(2, places.size());
        List<ForecastView> pages = new ArrayList<>();
        List<WeatherForecast> before = new ArrayList<>();
        for (GeoPlace place : places) {
            before.add(fetch(place));
            ForecastView page = new ForecastView(activity);
            page.setLocation(place, true);
            root.addView(page);
            pages.add(page);
        }
        activity.setContentView(root);
        controller.start().resume().visible();
        for (ForecastView page : pages) page.setVisibleState(true, 1);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !(pages.get(0).loaded && pages.get(1).loaded); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int i = 0; i < 2; i++) {
            checkPage(pages.get(i), places.get(i), before.get(i), fetch(places.get(i)));
        }
    }

    // a and b: the place's forecast fetched just before and after the page loaded its own
    static void checkPage(ForecastView page, GeoPlace place, WeatherForecast a, WeatherForecast b) {
        WeatherForecast shown = page.getForecast();
        assertNotNull(place.name, shown);
        assertEquals(place.latitude, shown.latitude, 1e-3);
        assertEquals(place.name, page.addressView.getText().toString());
        assertTrue(Arrays.asList(AppResources.formatTemperature(a.currently.temperature), AppResources.formatTemperature(b.currently.temperature))
                .contains(page.currentView.temperatureView.getText().toString()));
        assertTrue(Arrays.asList(a.currently.summary, b.currently.summary).contains(page.summaryView.getText().toString()));
        WeatherForecast f = a.hourly[0].time == shown.hourly[0].time ? a : b;
        SimpleDateFormat hour = AppResources.createHourFormat();
        hour.setTimeZone(TimeZone.getTimeZone(f.timezone));
        TimelineView2[] rows = page.timelineView.timelineRows;
        for (int i = 0; i < rows.length; i++) {
            DataPoint h = f.hourly[1 + 2 * i];
            assertEquals(View.VISIBLE, rows[i].getVisibility());
            assertEquals(hour.format(h.getDate()), rows[i].label);
            assertEquals(AppResources.formatMetric(AppResources.getMetricValue(h, WeatherMetric.TEMPERATURE), WeatherMetric.TEMPERATURE), rows[i].text);
        }
        assertEquals(f.daily.length, page.daysView.getChildCount());
        for (int i = 0; i < f.daily.length; i++) {
            ExpandableDaySectionView day = (ExpandableDaySectionView) page.daysView.getChildAt(i);
            assertEquals(String.format(Locale.US, "%d°", Math.round(f.daily[i].temperatureMin)), day.lowValueText.getText().toString());
            assertEquals(String.format(Locale.US, "%d°", Math.round(f.daily[i].temperatureMax)), day.highValueText.getText().toString());
        }
    }
}
