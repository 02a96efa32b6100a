/*
 * Drives real screens of the app against a locally started stub server under Robolectric. Before
 * each test a fresh StubServer starts, preferences are initialized, the debug endpoints are
 * pointed at the server, and a plain AppCompatActivity is created to host the fragment under test;
 * show adds the fragment synchronously. Background work is waited on with await, which alternates
 * sleeping with draining the main looper. After each test the activity is torn down, the server
 * stopped and the unit system put back to auto, so no test sees another's settings.
 */
package app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.StubServer;
import app.alarm.AlarmScheduleStore;
import app.cache.AppPrefs;
import app.cache.NotificationRule;
import app.data.ItemHolderB;
import app.forecast.model.AlertSettings;
import app.data.forecast.GeoPlace;
import app.data.forecast.WeatherForecast;
import app.net.FetchResult;
import app.net.ForecastApi;
import app.util.AppResources;
import app.util.UnitConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;
import net.bravidex.darksky.database.AppDatabase;
import net.bravidex.darksky.ui.NotificationCard;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowDialog;

// Settings, report, FAQ and time machine against stubs/server/stub_server.py.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreensTest {
    /**
     * Seconds since epoch: the past day used by the unit and time-machine tests.
     */
    static final long PAST_DAY = 1_600_000_000L;
    StubServer server;
    ActivityController<AppCompatActivity> host;
    AppCompatActivity activity;

    @Before public void start() throws Exception {
        server = new StubServer();
        AppPrefs.initPrefs(RuntimeEnvironment.getApplication());
        server.use();
        // setup runs create, start and resume, so fragments can be added straight away.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = host.get();
    }

    @After public void stop() {
        host.pause().stop().destroy();
        server.stop();
        // The units test changes this global, which would otherwise carry over into later tests.
        UnitConverter.currentSystem = "auto";
    }

    Fragment show(Fragment fragment) {
        // commitNow runs the transaction at once, so the fragment's view exists when show returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    // lets the main thread run what the screens' background work posts back
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds, before the final assertion fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Draining the main looper runs whatever background threads posted to it; without it,
            // those results would never arrive while the test sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    WeatherForecast sanFrancisco(long time) {
        // Fixed San Francisco coordinates let tests compare temperatures for one place and day
        // across settings.
        return AppResources.fetchForecast(activity, 37.7749, -122.4194, time, false, "test", 1);
    }

    @Test public void unitsPickedInSettingsChangeTheTemperatureText() {
        AppPrefs.setUnits("us");
        // Fetched with US units, so this temperature is in Fahrenheit.
        double fahrenheit = sanFrancisco(PAST_DAY).currently.temperature;
        SettingsFragment settings = (SettingsFragment) show(new SettingsFragment());
        settings.getView().findViewById(R.id.settings_units).performClick();
        // "Metric": position 3 of R.array.unitTypes
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 0);
        assertEquals("si", UnitConverter.currentSystem);
        assertEquals("si", AppPrefs.getUnits());
        double celsius = sanFrancisco(PAST_DAY).currently.temperature;
        // The same place and day in SI must equal the converted value within 0.1, so 50 F would
        // have to come back as 10 C.
        assertEquals((fahrenheit - 32) * 5 / 9, celsius, 0.1);
        // the current-conditions header text
        assertNotEquals(AppResources.formatTemperature(fahrenheit), AppResources.formatTemperature(celsius));
    }

    @Test public void reportReachesTheServerWithTheChosenCondition() throws Exception {
        // The report screen is given location permission and an enabled location provider first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ReportFragment report = (ReportFragment) show(new ReportFragment());
        // The forecast is set directly, so the report carries London's coordinates, checked as
        // latitude 51.5074 below.
        report.forecast = AppResources.fetchForecast(activity, 51.5074, -0.1278, 0, false, "test", 1);
        View page = report.getView();
        page.findViewById(R.id.report_rain).performClick();
        ((CheckBox) page.findViewById(R.id.hail_checkbox)).setChecked(true);
        page.findViewById(R.id.submit_report_button).performClick();
        JSONArray[] got = new JSONArray[1];
        await(() -> {
            // Polls the stub's /_received endpoint, which lists the requests it got as a JSON
            // array; a body that will not parse counts as not yet received.
            FetchResult r = ForecastApi.fetch(DarkSkyApp.getDebugSettings().getForecastUrl() + "/_received", 0, activity, "test", false, 0);
            try { got[0] = new JSONArray((String) r.body); } catch (Exception e) { return false; }
            return got[0].length() > 0;
        });
        // The first recorded request must be the report, posted to /report with the chosen
        // condition and the hail flag.
        JSONObject sent = got[0].getJSONObject(0);
        assertEquals("/report", sent.getString("path"));
        assertEquals("Rain", sent.getJSONObject("body").getString("condition"));
        assertTrue(sent.getJSONObject("body").getBoolean("hail"));
        assertEquals(51.5074, sent.getJSONObject("body").getDouble("latitude"), 1e-3);
    }

    @Test public void faqListsTheServersQuestions() throws Exception {
        SupportFragment support = (SupportFragment) show(new SupportFragment());
        // The questions load in the background, so wait until the adapter holds items.
        await(() -> support.adapter.getItemCount() > 0);
        // Items mix section titles as plain strings with Question objects: titles at positions 0
        // and 3 in a list of five.
        List<Object> items = support.adapter.getItems();
        assertEquals("Forecasts", items.get(0));
        assertEquals("How often is the forecast updated?", ((SupportFragment.Question) items.get(1)).getQuestion());
        assertEquals("Notifications", items.get(3));
        assertEquals(5, items.size());
    }

    // The alerts tab's place chooser on the default portrait screen: lists the saved places and
    // reports the one tapped.
    @Test public void notificationPlaceChooserPicksASavedPlace() {
        // Two saved places, so the chooser lists San Francisco first and Sydney second.
        AppPrefs.setSavedLocationsTabs(new ArrayList<>(Arrays.asList(
                new GeoPlace("San Francisco", 37.7749, -122.4194, 0), new GeoPlace("Sydney", -33.8688, 151.2093, 1))));
        GeoPlace[] picked = new GeoPlace[1];
        NotificationLocationDialog chooser = new NotificationLocationDialog();
        chooser.listener = place -> picked[0] = place;
        chooser.show(activity.getSupportFragmentManager(), "NotificationLocationChooserFragment");
        // Idle so the dialog's view is created and laid out before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        RadioGroup places = chooser.getView().findViewById(R.id.notification_locations_radio_group);
        // A nonzero height shows the second row is really laid out on the default screen, not
        // collapsed.
        assertTrue(places.getChildAt(1).getHeight() > 0);
        places.getChildAt(1).performClick();
        assertEquals("Sydney", picked[0].name);
    }

    // Paid, with every rule deleted (the new database's two examples): the first rule added shows its card at once.
    @Test public void firstRuleAddedAfterAllWereDeletedShowsItsCard() throws Exception {
        // Otherwise getInstance would hand back the static instance left over from an earlier
        // test.
        AppDatabase.instance = null; // a database of an earlier test's application
        AlarmScheduleStore store = AppDatabase.getInstance(activity).customNotificationDao();
        // Waits off the main thread until the new database holds its two example rules, then
        // deletes each; get gives up after 20 seconds with a TimeoutException.
        Executors.newSingleThreadExecutor().submit(() -> {
            while (store.getAllScheduledAlarms().size() < 2) Thread.sleep(20);
            for (NotificationRule rule : store.getAllScheduledAlarms()) store.deleteAlarm(activity, rule); // the editor's delete
            return null;
        }).get(20, TimeUnit.SECONDS);
        // The rules screen is shown as paid here; the flag is reset in finally so later tests see
        // an unpaid app even when an assertion fails.
        DarkSkyApp.subscribed = true;
        try {
            NotificationSettingsFragment alerts = (NotificationSettingsFragment) show(new NotificationSettingsFragment());
            // The children present with no rules; the new card must come right after them.
            int fixed = alerts.contentLayout.getChildCount();
            // A rule named Muggy that fires when humidity is above 80 in the current unit system.
            NotificationRule muggy = new NotificationRule(new AlertSettings(null, "Muggy", 6, 15, 1), new app.forecast.model.NotificationRule(
                    null, null, "humidity", "any", "above", 80.0, UnitConverter.currentSystem));
            EventBus.getDefault().post(new ItemHolderB(muggy)); // as the editor announces a saved new rule
            // Lets the screen handle the event before the children are counted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fixed + 1, alerts.contentLayout.getChildCount());
            // The card's toggle text is the rule's name.
            assertEquals("Muggy", ((NotificationCard) alerts.contentLayout.getChildAt(fixed)).notificationToggle.getText().toString());
        } finally {
            DarkSkyApp.subscribed = false;
        }
    }

    @Test public void timeMachineFetchesAPastDayForAPlace() {
        // as TimeMachineFragment fetches the chosen day
        WeatherForecast day = AppResources.fetchForecast(activity, -33.8688, 151.2093, PAST_DAY, false, "timeMachine", 2);
        // The returned current time is the requested day, in milliseconds.
        assertEquals(PAST_DAY * 1000, day.currently.time);
        assertEquals(-33.8688, day.latitude, 1e-4);
        assertTrue(AppResources.hasHourlyData(day, 22));
        // The requested instant lies within the 24 hourly points: at or after the first and before
        // the end of the last hour.
        assertTrue(day.hourly[0].time <= PAST_DAY * 1000 && PAST_DAY * 1000 < day.hourly[23].time + 3_600_000);
        // Sydney and San Francisco on the same day must differ, which shows the coordinates reach
        // the server.
        assertNotEquals(day.currently.temperature, sanFrancisco(PAST_DAY).currently.temperature, 0.01);
    }
}
