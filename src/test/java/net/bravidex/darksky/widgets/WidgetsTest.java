/*
 * Exercises the seven home-screen widgets against the stub server and checks the texts each draws
 * from the forecast cached for its place. Widgets are created through Robolectric's widget manager
 * and configured either directly in WidgetDatabase or by clicking through WidgetConfigure. Redraws
 * then come from WidgetJobService, a manual refresh intent or WidgetUpdateFromCacheService. The
 * server logs requests to a temporary file, and fetches counts forecast requests there to show
 * whether a path went to the network. Room calls run on background threads, and database
 * singletons are cleared before each test.
 */
package net.bravidex.darksky.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.StubServer;
import app.alarm.NotificationQueryDao;
import app.cache.AppPrefs;
import app.cache.ForecastResult;
import app.debug.WidgetManagerFragment;
import app.data.forecast.DataPoint;
import app.data.forecast.GeoPlace;
import app.data.forecast.WeatherForecast;
import app.forecast.model.LocationEntry;
import app.forecast.model.WidgetConfig;
import app.util.AppResources;
import app.util.UnitConverter;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import net.bravidex.darksky.R;
import net.bravidex.darksky.WidgetConfigure;
import net.bravidex.darksky.database.AppDatabase;
import net.bravidex.darksky.database.WidgetDatabase;
import net.bravidex.darksky.receivers.ManualWidgetRefreshReceiver;
import net.bravidex.darksky.services.WidgetJobService;
import net.bravidex.darksky.services.WidgetUpdateFromCacheService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

// The seven widgets, configured for a place, against stubs/server/stub_server.py: the scheduled job and a manual refresh fetch and draw,
// WidgetConfigure configures, the update from the cache redraws, the widget manager lists them.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetsTest {
    // in WidgetConfig's type order 1..7, with the layouts the providers inflate
    static final Class<?>[] WIDGETS = {NextHourWidget.class, DaySummaryWidget.class, WeekWidget.class,
            HorizontalTimelineWidget.class, ClockWidget.class, ClockWeekWidget.class, SmallConditionWidget.class};
    /**
     * Parallel to WIDGETS: entry i is the layout that widget i is created with.
     */
    static final int[] LAYOUTS = {R.layout.widget_next_hour_layout, R.layout.widget_day_summary_layout, R.layout.widget_week_layout,
            R.layout.widget_horizontal_timeline_layout, R.layout.widget_clock_layout, R.layout.widget_clock_week_layout, R.layout.widget_small_condition};
    StubServer server;
    File log;
    Context context;

    @Before public void startServer() throws Exception {
        // The stub server writes its request log here; fetches reads it and stopServer deletes it.
        log = File.createTempFile("stub", ".log");
        server = new StubServer(log);
        UnitConverter.currentSystem = "auto";
        server.use();
        context = RuntimeEnvironment.getApplication();
        AppPrefs.initPrefs(context);
        WidgetDatabase.instance = null; // a database of an earlier test's application
        AppDatabase.instance = null;
    }

    @After public void stopServer() {
        server.stop();
        log.delete();
    }

    int fetches() throws Exception {
        // Counts lines containing GET /forecast?, so the difference between two calls is the
        // number of forecast requests made in between.
        return (int) Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("GET /forecast?")).count();
    }

    // runs the main looper until done or 20 s have passed; the assertions that follow tell what is missing
    static void await(BooleanSupplier done) throws Exception {
        // Each pass idles the main looper so posted widget updates are applied before the
        // condition is checked again, then sleeps 50 ms.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Checks the seven widgets in type order, giving each up to 20 s to show Boston's forecast.
     */
    void awaitShown(ShadowAppWidgetManager widgets, int[] ids, WeatherForecast f) throws Exception {
        for (int i = 0; i < 7; i++) {
            int type = i + 1, id = ids[i];
            // Waits until the widget's view passes assertShows; a null view or a missing child
            // throws, which counts as not shown yet.
            await(() -> {
                try {
                    assertShows(type, widgets.getViewFor(id), f, "Boston");
                    return true;
                } catch (AssertionError | RuntimeException e) {
                    return false;
                }
            });
            // Asserted again outside the wait, so a timeout fails with the real message.
            assertShows(type, widgets.getViewFor(id), f, "Boston");
        }
    }

    // Room refuses the main thread, which runs the test
    static <T> T bg(Callable<T> call) throws Exception {
        // Each call makes a new single-thread executor; get rethrows any failure of the call
        // wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    // the forecast the app keeps for the place in its forecast table
    WeatherForecast cached(GeoPlace place) {
        try {
            // Checked exceptions from bg become unchecked, so this can be called inside a
            // BooleanSupplier.
            return bg(() -> AppResources.getCachedForecast(context, place));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // as a launcher places a widget and opens WidgetConfigure for it: the place and (small condition) what it
    // shows are picked in their dialogs, then Add widget; the screen closes once the widget's forecast is sent
    int placeAndConfigure(Class<?> widget, int layout, String place, String shows) throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget((Class) widget, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, widget);
        // Registers the widget's provider component for the id, as a launcher would have.
        widgets.putWidgetInfo(id, info);
        ActivityController<WidgetConfigure> screen = Robolectric.buildActivity(WidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        View v = screen.get().getWindow().getDecorView();
        // Opens the place dialog; pick then chooses the entry by its label.
        v.findViewById(R.id.location_container).performClick();
        pick(place);
        if (shows != null) {
            v.findViewById(R.id.sub_type_container).performClick();
            pick(shows);
        }
        // Add widget. await returns once the screen is finishing or after 20 s, and the assertion
        // fails in the second case.
        v.findViewById(R.id.widget_toolbar_button).performClick();
        await(() -> screen.get().isFinishing());
        assertTrue(screen.get().isFinishing());
        return id;
    }

    static void pick(String label) {
        // Uses the dialog shown most recently. Every item whose text equals the label is clicked,
        // and the looper is idled so the choice takes effect.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(null, i, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // null while the widget manager has no view for the widget yet
    static String text(android.view.View v, int id) {
        // Throws if the view lacks the id, which awaitShown treats as not shown yet.
        return v == null ? null : String.valueOf(((TextView) v.findViewById(id)).getText());
    }

    /**
     * Math.round rounds half up: 71.5 gives 72° and -0.5 gives 0°.
     */
    static String deg(double t) { return Math.round(t) + "°"; }

    // what each widget shows from the forecast: the current temperature (where it has one) and its own rows
    static void assertShows(int type, android.view.View v, WeatherForecast f, String name) {
        DataPoint now = f.currently, today = f.daily[0];
        // For a high of 71.6 and a low of 55.2 this is 72°/55°.
        String hiLo = deg(today.temperatureHigh) + "/" + deg(today.temperatureLow);
        switch (type) {
            // Next hour checks only the place name and that a graph drawable was set.
            case 1:
                assertEquals(name, text(v, R.id.widget_address));
                assertNotNull(((ImageView) v.findViewById(R.id.graphPainting)).getDrawable());
                break;
            case 2:
                assertEquals(deg(now.temperature), text(v, R.id.currentTemp));
                assertEquals(hiLo, text(v, R.id.dayLabel1));
                // A probability of 0.35 is shown as 35%.
                assertEquals(Math.round(today.precipProbability * 100) + "%", text(v, R.id.precipLabel));
                assertEquals(now.summary + ". " + today.summary, text(v, R.id.currentcondition));
                break;
            case 3:
                assertEquals(hiLo, text(v, R.id.dayLabel1));
                // The fifth day's row, daily[4], with its high/low and its precipitation.
                assertEquals(deg(f.daily[4].temperatureHigh) + "/" + deg(f.daily[4].temperatureLow), text(v, R.id.dayLabel5));
                assertEquals(Math.round(f.daily[4].precipProbability * 100) + "%", text(v, R.id.precipLabel5));
                break;
            case 4:
                // Only the start is fixed: the current temperature and summary, followed by H:.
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
            // Type 7, small condition, which shows the current temperature by default.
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
            // Each widget gets options with a 320 minimum width and a 200 maximum height, then a
            // stored configuration for Boston.
            size.putInt("appWidgetMinWidth", 320);
            size.putInt("appWidgetMaxHeight", 200);
            manager.updateAppWidgetOptions(ids[i], size);
            WidgetConfig config = new WidgetConfig(context, new ComponentName(context, WIDGETS[i]), ids[i], 0, 0, place, 0x80000000, 0xFFFFFFFF, false);
            // The type WidgetConfig derives from the provider must match the widget's position in
            // WIDGETS.
            assertEquals(i + 1, (int) config.widgetType);
            bg(() -> { WidgetDatabase.getInstance(context).widgetDao().upsert(config); return null; });
        }
        // no configuration: nothing is drawn over the initial layout
        int bare = widgets.createWidget(DaySummaryWidget.class, R.layout.widget_day_summary_layout);

        // scheduled refresh: one fetch for the place, every configured widget redrawn
        int before = fetches();
        // Started directly with null parameters, since no JobScheduler job exists for it here.
        Robolectric.setupService(WidgetJobService.class).onStartJob(null);
        // Waits until the forecast table holds Boston's forecast before checking the views.
        await(() -> cached(place) != null);
        awaitShown(widgets, ids, cached(place));
        // Seven widgets on one place cost exactly one forecast request.
        assertEquals(before + 1, fetches());
        // The unconfigured widget's currentTemp still holds the layout's empty text.
        assertEquals("", text(widgets.getViewFor(bare), R.id.currentTemp));

        // manual refresh is for subscribers only: unpaid, the tap on a stale widget fetches nothing
        NotificationQueryDao cache = AppDatabase.getInstance(context).forecastDao();
        // Reads Boston's stored forecast row by its key so it can be aged.
        LocationEntry row = bg(() -> cache.findByKey(LocationEntry.keyOf(place)));
        JSONObject old = new JSONObject(row.json);
        JSONObject now = old.getJSONObject("currently");
        // Moves the cached current time back 3600 s, one hour, which makes the stored forecast
        // stale.
        now.put("time", now.getLong("time") - 3600);
        row.json = old.toString();
        bg(() -> cache.upsert(row));
        WidgetConfig week = bg(() -> WidgetDatabase.getInstance(context).widgetDao().findById(ids[2]));
        // Sends the refresh PendingIntent that a tap on the week widget would send.
        ManualWidgetRefreshReceiver.createStartIntent(context, new ForecastResult(context, week, null), "week").send();
        // Five simulated seconds on the looper plus half a real second give any background fetch
        // time to reach the server log.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        Thread.sleep(500);
        assertEquals(before + 1, fetches());
    }

    // each choice of the configuration's "Shows" list is the value the widget then shows
    @Test public void smallConditionShowsTheChosenValue() throws Exception {
        GeoPlace tokyo = new GeoPlace("Tokyo", 35.68, 139.69);
        // Tokyo is saved as a tab so that it appears in the place dialog.
        AppPrefs.setSavedLocationsTabs(new ArrayList<>(Arrays.asList(tokyo)));
        String[] shows = {"Humidity", "Wind", "Pressure (mb)", "UV index"};
        int[] ids = new int[shows.length];
        for (int i = 0; i < shows.length; i++) {
            ids[i] = placeAndConfigure(SmallConditionWidget.class, R.layout.widget_small_condition, "Tokyo", shows[i]);
        }
        DataPoint now = cached(tokyo).currently;
        // The expected value for each choice, in the same order as shows: a humidity of 0.62 reads
        // 62%, and a wind speed of 4.6 reads 5.
        String[] values = {Math.round(now.humidity * 100) + "%", String.valueOf(Math.round(now.windSpeed)),
                String.valueOf(Math.round(now.pressure)), String.valueOf(Math.round(now.uvIndex))};
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        for (int i = 0; i < shows.length; i++) {
            int id = ids[i];
            String value = values[i];
            await(() -> value.equals(text(widgets.getViewFor(id), R.id.value_text)));
            // The choice's label is the failure message, so it names the widget that was wrong.
            assertEquals(shows[i], value, text(widgets.getViewFor(id), R.id.value_text));
        }
    }

    // a widget left on "Current location" once a location is stored: it shows that location's forecast, and the scheduled job redraws it
    @Test public void currentLocationWidgetShowsTheLastLocation() throws Exception {
        // The stored last location is what Current location resolves to.
        AppPrefs.setLastLocation(42.36, -71.06);
        int id = placeAndConfigure(DaySummaryWidget.class, R.layout.widget_day_summary_layout, "Current location", null);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // With no place, the cache lookup returns the current location's forecast, whose latitude
        // must match 42.36 within 0.01.
        WeatherForecast f = cached(null);
        assertEquals(42.36, f.latitude, 0.01);
        String temperature = deg(f.currently.temperature);
        await(() -> temperature.equals(text(widgets.getViewFor(id), R.id.currentTemp)));
        assertShows(2, widgets.getViewFor(id), f, null);
        // Views are rebuilt from each update instead of merged, so a blank layout really erases
        // what was drawn and the job must draw everything again.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        AppWidgetManager.getInstance(context).updateAppWidget(id, new RemoteViews(context.getPackageName(), R.layout.widget_day_summary_layout));
        Robolectric.setupService(WidgetJobService.class).onStartJob(null);
        await(() -> temperature.equals(text(widgets.getViewFor(id), R.id.currentTemp)));
        assertShows(2, widgets.getViewFor(id), f, null);
    }

    // a configured widget whose forecast was fetched: the update-from-cache work redraws it from the forecast table, no request
    @Test public void updateFromCacheRedrawsWithoutARequest() throws Exception {
        GeoPlace boston = new GeoPlace("Boston", 42.36, -71.06);
        AppPrefs.setSavedLocationsTabs(new ArrayList<>(Arrays.asList(boston)));
        int id = placeAndConfigure(SmallConditionWidget.class, R.layout.widget_small_condition, "Boston", null);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        String temperature = deg(cached(boston).currently.temperature);
        await(() -> temperature.equals(text(widgets.getViewFor(id), R.id.value_text)));
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        AppWidgetManager.getInstance(context).updateAppWidget(id, new RemoteViews(context.getPackageName(), R.layout.widget_small_condition));
        // The blank layout shows an empty value, which proves that the later text comes from the
        // redraw.
        assertEquals("", text(widgets.getViewFor(id), R.id.value_text));
        int before = fetches();

        // the work WidgetUpdateFromCacheService.sendUpdateFromCache queues for the widget, off the main thread as a JobIntentService runs it
        WidgetUpdateFromCacheService service = Robolectric.buildService(WidgetUpdateFromCacheService.class).create().get();
        // onHandleWork is not public, so it is called by reflection with the widget ids in the
        // app_widget_ids extra.
        Method work = WidgetUpdateFromCacheService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        bg(() -> work.invoke(service, new Intent().putExtra("app_widget_ids", new int[]{id})));
        await(() -> temperature.equals(text(widgets.getViewFor(id), R.id.value_text)));
        assertEquals(temperature, text(widgets.getViewFor(id), R.id.value_text));
        assertEquals(before, fetches());
    }

    // Settings → Manage widgets: every configured widget has its row under its type's title
    @Test public void managerListsEveryWidgetUnderItsTitle() throws Exception {
        GeoPlace[] places = {new GeoPlace("Boston", 42.36, -71.06), new GeoPlace("Tokyo", 35.68, 139.69), new GeoPlace("Oslo", 59.91, 10.75)};
        Class<?>[] types = {WeekWidget.class, SmallConditionWidget.class, SmallConditionWidget.class};
        for (int i = 0; i < 3; i++) {
            // Widget ids 10, 11 and 12: one week widget for Boston, and two small condition
            // widgets for Tokyo and Oslo.
            WidgetConfig config = new WidgetConfig(context, new ComponentName(context, types[i]), 10 + i, 0, 0, places[i], 0x80000000, 0xFFFFFFFF, false);
            bg(() -> { WidgetDatabase.getInstance(context).widgetDao().upsert(config); return null; });
        }
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its recycler view can be found right
        // away.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WidgetManagerFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.recycler_view);
        // Five rows: two type titles and three places, each title heading the rows of its type.
        await(() -> list.getChildCount() == 5);
        String[] rows = new String[list.getChildCount()];
        // The text compared is the first child of each row.
        for (int i = 0; i < rows.length; i++) rows[i] = String.valueOf(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText());
        assertEquals(Arrays.asList("Week", "Boston", "Small condition", "Tokyo", "Oslo"), Arrays.asList(rows));
    }
}
