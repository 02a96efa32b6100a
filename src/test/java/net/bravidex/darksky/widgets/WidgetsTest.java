package net.bravidex.darksky.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import app.StubServer;
import app.cache.AppPrefs;
import app.cache.ForecastResult;
import app.data.forecast.DataPoint;
import app.data.forecast.GeoPlace;
import app.data.forecast.WeatherForecast;
import app.forecast.model.WidgetConfig;
import app.util.AppResources;
import app.util.UnitConverter;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import net.bravidex.darksky.R;
import net.bravidex.darksky.database.WidgetDatabase;
import net.bravidex.darksky.receivers.ManualWidgetRefreshReceiver;
import net.bravidex.darksky.services.WidgetJobService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

// The seven widgets, configured for a place, against stubs/server/stub_server.py: the scheduled job and a manual refresh fetch and draw.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetsTest {
    // in WidgetConfig's type order 1..7, with the layouts the providers inflate
    static final Class<?>[] WIDGETS = {NextHourWidget.class, DaySummaryWidget.class, WeekWidget.class,
            HorizontalTimelineWidget.class, ClockWidget.class, ClockWeekWidget.class, SmallConditionWidget.class};
    static final int[] LAYOUTS = {R.layout.widget_next_hour_layout, R.layout.widget_day_summary_layout, R.layout.widget_week_layout,
            R.layout.widget_horizontal_timeline_layout, R.layout.widget_clock_layout, R.layout.widget_clock_week_layout, R.layout.widget_small_condition};
    StubServer server;
    File log;
    Context context;

    @Before public void startServer() throws Exception {
        log = File.createTempFile("stub", ".log");
        server = new StubServer(log);
        UnitConverter.currentSystem = "auto";
        server.use();
        context = RuntimeEnvironment.getApplication();
        AppPrefs.initPrefs(context);
        WidgetDatabase.instance = null; // a database of an earlier test's application
    }

    @After public void stopServer() {
        server.stop();
        log.delete();
    }

    int fetches() throws Exception {
        return (int) Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("GET /forecast?")).count();
    }

    // runs the main looper until done or 20 s have passed; the assertions that follow tell what is missing
    static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void awaitShown(ShadowAppWidgetManager widgets, int[] ids, WeatherForecast f) throws Exception {
        for (int i = 0; i < 7; i++) {
            int type = i + 1, id = ids[i];
            await(() -> {
                try {
                    assertShows(type, widgets.getViewFor(id), f, "Boston");
                    return true;
                } catch (AssertionError | RuntimeException e) {
                    return false;
                }
            });
            assertShows(type, widgets.getViewFor(id), f, "Boston");
        }
    }

    // Room refuses the main thread, which runs the test
    static <T> T bg(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    static String text(android.view.View v, int id) {
        return String.valueOf(((TextView) v.findViewById(id)).getText());
    }

    static String deg(double t) { return Math.round(t) + "°"; }

    // what each widget shows from the forecast: the current temperature (where it has one) and its own rows
    static void assertShows(int type, android.view.View v, WeatherForecast f, String name) {
        DataPoint now = f.currently, today = f.daily[0];
        String hiLo = deg(today.temperatureHigh) + "/" + deg(today.temperatureLow);
        switch (type) {
            case 1:
                assertEquals(name, text(v, R.id.widget_address));
                assertNotNull(((ImageView) v.findViewById(R.id.graphPainting)).getDrawable());
                break;
            case 2:
                assertEquals(deg(now.temperature), text(v, R.id.currentTemp));
                assertEquals(hiLo, text(v, R.id.dayLabel1));
                assertEquals(Math.round(today.precipProbability * 100) + "%", text(v, R.id.precipLabel));
                assertEquals(now.summary + ". " + today.summary, text(v, R.id.currentcondition));
                break;
            case 3:
                assertEquals(hiLo, text(v, R.id.dayLabel1));
                assertEquals(deg(f.daily[4].temperatureHigh) + "/" + deg(f.daily[4].temperatureLow), text(v, R.id.dayLabel5));
                assertEquals(Math.round(f.daily[4].precipProbability * 100) + "%", text(v, R.id.precipLabel5));
                break;
            case 4:
                assertTrue(text(v, R.id.timeline_currently_text).startsWith(deg(now.temperature) + " " + now.summary + ", H:"));
                assertEquals(f.hourlySummary, text(v, R.id.timeline_summary_text));
                break;
            case 5:
                assertEquals(deg(now.temperature), text(v, R.id.current_temp));
                assertEquals(hiLo, text(v, R.id.high_low_temp));
                break;
            case 6:
                assertEquals(deg(now.temperature), text(v, R.id.current_temp));
                assertEquals(deg(f.daily[3].temperatureHigh) + "/" + deg(f.daily[3].temperatureLow), text(v, R.id.dayLabel4));
                break;
            default:
                assertEquals(deg(now.temperature), text(v, R.id.value_text));
        }
    }

    @Test public void widgetsShowTheirPlacesForecastAndRefresh() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        GeoPlace place = new GeoPlace("Boston", 42.36, -71.06);
        int[] ids = new int[7];
        for (int i = 0; i < 7; i++) {
            ids[i] = widgets.createWidget((Class) WIDGETS[i], LAYOUTS[i]);
            Bundle size = new Bundle();
            size.putInt("appWidgetMinWidth", 320);
            size.putInt("appWidgetMaxHeight", 200);
            manager.updateAppWidgetOptions(ids[i], size);
            WidgetConfig config = new WidgetConfig(context, new ComponentName(context, WIDGETS[i]), ids[i], 0, 0, place, 0x80000000, 0xFFFFFFFF, false);
            assertEquals(i + 1, (int) config.widgetType);
            bg(() -> { WidgetDatabase.getInstance(context).widgetDao().upsert(config); return null; });
        }
        // no configuration: nothing is drawn over the initial layout
        int bare = widgets.createWidget(DaySummaryWidget.class, R.layout.widget_day_summary_layout);

        // scheduled refresh: one fetch for the place, every configured widget redrawn
        int before = fetches();
        Robolectric.setupService(WidgetJobService.class).onStartJob(null);
        await(() -> AppResources.getCachedForecast(context, place) != null);
        awaitShown(widgets, ids, AppResources.getCachedForecast(context, place));
        assertEquals(before + 1, fetches());
        assertEquals("", text(widgets.getViewFor(bare), R.id.currentTemp));

        // manual refresh is for subscribers only: unpaid, the tap on a stale widget fetches nothing
        File cache = new File(new File(context.getCacheDir(), "forecasts"), AppResources.getCacheKey(place) + ".json");
        JSONObject old = new JSONObject(new String(Files.readAllBytes(cache.toPath())));
        JSONObject now = old.getJSONObject("currently");
        now.put("time", now.getLong("time") - 3600);
        Files.write(cache.toPath(), old.toString().getBytes());
        WidgetConfig week = bg(() -> WidgetDatabase.getInstance(context).widgetDao().findById(ids[2]));
        ManualWidgetRefreshReceiver.createStartIntent(context, new ForecastResult(context, week, null), "week").send();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        Thread.sleep(500);
        assertEquals(before + 1, fetches());
    }
}
