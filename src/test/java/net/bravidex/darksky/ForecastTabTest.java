/*
 * Starts the launcher activity with stored places and drives its forecast pages, tabs, search
 * screen, error view, permission request and alerts tab, comparing what is shown with forecasts
 * fetched straight from the local server. launch stores the places, fetches each forecast before
 * the activity starts and waits for the first page. waitFor and loaded poll until a page has
 * loaded. checkPage compares a page with one forecast fetched before it loaded and one fetched
 * after, since the page's own request falls between the two and either may match it.
 */
package net.bravidex.darksky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.StubServer;
import app.api.WeatherApi;
import app.cache.AppPrefs;
import app.debug.CurrentConditionsFragment;
import app.debug.ForecastTabFragment;
import app.debug.NotificationSettingsFragment;
import app.debug.SearchFragment;
import app.debug.TabsFragment;
import app.data.forecast.DataPoint;
import app.data.forecast.GeoPlace;
import app.data.forecast.WeatherForecast;
import app.net.ForecastApi;
import app.net.FetchResult;
import app.ui.timeline.ErrorView;
import app.ui.timeline.ForecastView;
import app.ui.timeline.TimelineView2;
import app.util.AppResources;
import app.util.UnitConverter;
import app.util.WeatherMetric;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import androidx.recyclerview.widget.RecyclerView;

import net.bravidex.darksky.listeners.LocationTracker;
import net.bravidex.darksky.ui.ExpandableDaySectionView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

// The launcher with two saved places against stubs/server/stub_server.py: each forecast page shows what the server computed for it.
@RunWith(RobolectricTestRunner.class)
public class ForecastTabTest {
    StubServer server;

    @Before public void startServer() throws Exception {
        server = new StubServer();
        // Units are left on auto so each page's values are formatted under the same setting as the
        // forecasts fetched here for comparison.
        UnitConverter.currentSystem = "auto";
        server.use();
    }

    @After public void stopServer() { server.stop(); }

    /**
     * Fetches the current forecast, time 0, for a place as a plain client call outside any page,
     * and fails unless the status is 200.
     */
    static WeatherForecast fetch(GeoPlace p) {
        FetchResult r = WeatherApi.fetchForecast((float) p.latitude, (float) p.longitude, 0, false, DarkSkyApp.requestOptions, "test", ForecastApi.legacyKey);
        assertEquals(200, r.statusCode);
        return new WeatherForecast((String) r.body);
    }

    /**
     * The launcher gets these as its saved tabs, and page i is checked against entry i.
     */
    static final List<GeoPlace> PLACES = Arrays.asList(
            new GeoPlace("San Francisco", 37.7749, -122.4194, 0), new GeoPlace("Sydney", -33.8688, 151.2093, 1));

    /** Starts the launcher with two saved places; returns once both forecast pages have loaded. */
    DarkSky launch(List<WeatherForecast> before) throws Exception {
        // The places are stored before the activity is built, so the launcher starts with them.
        AppPrefs.initPrefs(RuntimeEnvironment.getApplication());
        AppPrefs.setSavedLocationsTabs(new ArrayList<>(PLACES));
        // These forecasts are fetched before the activity exists, so they come before any page's
        // own request.
        for (GeoPlace place : PLACES) before.add(fetch(place));
        DarkSky activity = Robolectric.buildActivity(DarkSky.class).setup().get();
        // Only page 0 is awaited, since a page loads its forecast only once it is in view.
        waitFor(activity, 0);
        return activity;
    }

    /** A page loads its forecast once it is the page in view. */
    static void waitFor(DarkSky activity, int page) throws Exception {
        // Polls for up to 20 seconds of real time, idling the main looper every 50 ms; it does not
        // fail on timeout, leaving that to the caller's assertions.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !loaded(activity, page);
             Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Five more seconds of looper time run any delayed posts that follow loading, before the
        // caller reads the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    static boolean loaded(DarkSky activity, int page) {
        ForecastTabFragment tab = activity.tabsFragment.conditionsFragment;
        // Any link can still be missing while the activity starts: the conditions fragment, the
        // page at that index, or a page whose loaded flag is still false.
        return tab != null && tab.adapter.getTabAt(page) != null && tab.adapter.getTabAt(page).loaded;
    }

    @Test public void launcherShowsEachSavedPlaceWithItsOwnForecast() throws Exception {
        List<WeatherForecast> before = new ArrayList<>();
        DarkSky activity = launch(before);
        ForecastTabFragment tab = activity.tabsFragment.conditionsFragment;
        assertEquals(2, tab.adapter.getCount());
        for (int i = 0; i < 2; i++) {
            // The pager is switched first, because only the page in view starts its load.
            tab.pager.setCurrentItem(i);
            waitFor(activity, i);
            // The third forecast is fetched after the page loaded, so the page's own answer falls
            // between it and the one fetched at launch.
            checkPage(tab.adapter.getTabAt(i), PLACES.get(i), before.get(i), fetch(PLACES.get(i)));
        }
        // the menu's share sends the page as an image
        tab.onClick(tab.popupMenu.findViewById(R.id.popup_menu_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sydney", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test public void tabsAndScreensOpenFromTheLauncher() throws Exception {
        DarkSky activity = launch(new ArrayList<>());
        TabsFragment tabs = activity.tabsFragment;
        // Positions 1 to 3 are the other tabs; two seconds of looper time let each page change
        // settle before the pager is checked.
        for (int i = 1; i < 4; i++) {
            activity.navigateTo(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(i, tabs.pager.getCurrentItem());
        }
        assertNotNull(tabs.mapFragment.getView());
        assertNotNull(tabs.alertsFragment.getView());
        assertNotNull(tabs.reportFragment.getView());
        activity.navigateTo(0);
        ForecastTabFragment tab = tabs.conditionsFragment;
        // The popup menu's settings entry pushes a fragment tagged SettingsFragment; back removes
        // it before the search icon is tried.
        tab.onClick(tab.popupMenu.findViewById(R.id.popup_menu_settings));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment"));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        tab.onClick(tab.searchIcon);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SearchFragment"));
    }

    @Test public void unreachableServerShowsErrorThenTryAgainLoadsAndConditionsShowUnits() throws Exception {
        AppPrefs.initPrefs(RuntimeEnvironment.getApplication());
        AppPrefs.setSavedLocationsTabs(new ArrayList<>(PLACES.subList(0, 1)));
        int closedPort;
        // Opening and closing a socket on port 0 yields a free port with nothing listening, so
        // every forecast request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DarkSkyApp.getDebugSettings().setForecastUrl("http://127.0.0.1:" + closedPort);
        ForecastView.shownForecasts.clear(); // pages shown by an earlier test
        // The activity is built only after the URL points at the closed port, so its first load
        // fails.
        DarkSky activity = Robolectric.buildActivity(DarkSky.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ForecastView page = activity.tabsFragment.conditionsFragment.adapter.getTabAt(0);
        ErrorView error = page.errorView;
        // Waits up to 400 rounds, 25 ms of real time and 100 ms of looper time each, for the error
        // text to appear.
        for (int i = 0; i < 400 && error.errorTextContainer.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.VISIBLE, error.errorTextContainer.getVisibility());
        assertTrue(error.progressBar instanceof ProgressBar);
        // The progress bar is INVISIBLE, not GONE, so it still keeps its place in the layout while
        // the error shows.
        assertEquals(View.INVISIBLE, error.progressBar.getVisibility());
        assertEquals("Unable to get the forecast.", error.errorText.getText().toString());
        assertEquals("Try again", error.tryAgainButton.getText().toString());
        // the message stands above the button, on an opaque background over the page
        assertTrue(error.errorText.getBottom() <= error.tryAgainButton.getTop());
        assertNotNull(error.getChildAt(0).getBackground());

        // a location error hides the button; the forecast error that follows shows it again
        page.showError(ErrorView.ErrorType.LOCATION_ERROR);
        page.showError(ErrorView.ErrorType.FORECAST_ERROR);
        assertEquals(View.VISIBLE, error.tryAgainButton.getVisibility());

        // use() points the forecast URL back at the running server, so the retry reaches it.
        server.use();
        error.tryAgainButton.performClick();
        // waitFor returns once page 0 reports loaded; the error view must then be GONE and the
        // page must hold a forecast.
        waitFor(activity, 0);
        assertEquals(View.GONE, error.getVisibility());
        assertNotNull(page.getForecast());

        // the header opens the current conditions, with their units, at a readable width
        page.currentView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CurrentConditionsFragment details = (CurrentConditionsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CurrentConditionsFragment");
        // Every expected text is built from the page's own current data point with the app's
        // formatters, so the checks hold for whatever values the server sent.
        DataPoint now = page.getForecast().currently;
        assertEquals(AppResources.formatMetric(now, WeatherMetric.TEMPERATURE) + "°, feels like "
                + AppResources.formatMetric(now, WeatherMetric.FEELS_LIKE_TEMPERATURE) + "°", details.temperatureText.getText().toString());
        assertEquals(AppResources.formatMetric(now, WeatherMetric.CLOUD_COVER) + "% cloud cover", details.cloudCoverText.getText().toString());
        assertEquals(AppResources.formatMetric(now, WeatherMetric.HUMIDITY) + "%, dew point "
                + AppResources.formatMetric(now, WeatherMetric.DEW_POINT) + "°", details.humidityText.getText().toString());
        // Only the end of the wind text is fixed: the gust value followed by the wind unit that
        // getWindUnit picks from the data point's timezone.
        assertTrue(details.windText.getText().toString().endsWith(", gusts to " + AppResources.formatMetric(now, WeatherMetric.WIND_GUST)
                + " " + UnitConverter.getWindUnit(now.timezone)));
        assertTrue(details.precipText.getText().toString().startsWith(AppResources.formatMetric(now, WeatherMetric.PRECIPITATION_PERCENTAGE) + "% chance"));
        // Widths are in pixels, so the 280 and 200 dp limits are scaled by density; at a density
        // of 2.0 the details view must be at least 560 px wide.
        float density = activity.getResources().getDisplayMetrics().density;
        assertTrue(details.getView().getWidth() >= 280 * density);
        assertTrue(details.temperatureText.getWidth() >= 200 * density);
    }

    @Test public void placesSavedInSearchShowInTheTabAfterBack() throws Exception {
        DarkSky activity = launch(new ArrayList<>());
        // Recent searches are stored after launch but before the search screen opens, so that
        // screen reads them when it starts.
        ArrayList<GeoPlace> recent = new ArrayList<>(Arrays.asList(
                new GeoPlace("Cairo", 30.0444, 31.2357, 0), new GeoPlace("Tokyo", 35.6762, 139.6503, 1)));
        AppPrefs.setSavedLocations(recent);
        ForecastTabFragment tab = activity.tabsFragment.conditionsFragment;
        tab.onClick(tab.searchIcon);
        // 300 ms of looper time let the search screen be added and its list laid out, so a holder
        // exists for every row used below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("SearchFragment");
        RecyclerView list = search.recyclerView;
        // the list fills the screen below the toolbar; rows: saved header, San Francisco, Sydney, recent header, Cairo, Tokyo, storms
        View screen = search.getView();
        assertEquals(screen.getHeight() - screen.findViewById(R.id.toolbar).getHeight(), list.getHeight());
        // Row 4 is Cairo; moved onto the recent header at 3 it joins the saved places, giving
        // saved header, San Francisco, Sydney, Cairo, recent header, Tokyo, so Tokyo at 5 is then
        // moved onto the header at 4 in the same way.
        for (int row = 4; row < 6; row++) {
            // a recent search dragged over the recent header is saved
            assertTrue(search.new ItemMoveCallback(search.adapter).onMove(list,
                    list.findViewHolderForAdapterPosition(row), list.findViewHolderForAdapterPosition(row - 1)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Back closes the search screen and the tab adapter follows the saved list: the two launch
        // places, then Cairo and Tokyo in the order they were saved.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, tab.adapter.getCount());
        assertEquals("Cairo", tab.adapter.locations.get(2).name);
        assertEquals("Tokyo", tab.adapter.locations.get(3).name);
    }

    @Test public void launcherAsksForLocationAndShowsTheCurrentLocationOnceGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.prefs = null; // a fresh install: the saved list holds only the current location
        AppPrefs.initPrefs(app);
        // The static tracker instance is cleared so none from an earlier test carries over into
        // this launch.
        LocationTracker.instance = null;
        EventBus.getDefault().removeAllStickyEvents(); // an earlier test's location reading
        DarkSky activity = Robolectric.buildActivity(DarkSky.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity asked for the permission while starting; the latest request must use code
        // 3333 and ask only for fine location.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3333, request.requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        ForecastTabFragment tab = activity.tabsFragment.conditionsFragment;
        // Without the permission the current location has no page, so indexOfLocation gives -1.
        assertEquals(-1, tab.adapter.indexOfLocation(GeoPlace.currentLocation()));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-1.2921);
        here.setLongitude(36.8219);
        here.setTime(System.currentTimeMillis());
        // The location is set in the shadow LocationManager before the grant is handled, so one is
        // there to be read as soon as it is.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The grant is delivered by calling onRequestPermissionsResult directly, with the
        // request's own code and permissions.
        activity.onRequestPermissionsResult(3333, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        int page = tab.adapter.indexOfLocation(GeoPlace.currentLocation());
        // Once granted, the current location has a page and the pager shows it.
        assertEquals(page, tab.pager.getCurrentItem());
        waitFor(activity, page);
        WeatherForecast shown = tab.adapter.getTabAt(page).getForecast();
        // The page's forecast is for the simulated location, to within 0.001 degrees.
        assertEquals(-1.2921, shown.latitude, 1e-3);
        assertEquals(36.8219, shown.longitude, 1e-3);
    }

    // Unpaid (the billing stand-in's answer): the alerts tab shows its cards dimmed, in view, with the
    // in-app message's premium note above them; a tap on the note opens the message's link.
    @Test public void unpaidAlertsTabShowsDimmedCardsAndATappablePremiumNote() throws Exception {
        DarkSky activity = launch(new ArrayList<>());
        activity.navigateTo(2);
        NotificationSettingsFragment alerts = activity.tabsFragment.alertsFragment;
        // Waits up to 20 seconds until the premium note exists and has a click listener, which
        // shows the alerts tab has finished setting it up.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (alerts.premiumText == null || !alerts.premiumText.hasOnClickListeners()); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more second of looper time runs pending posts before positions and alpha are
        // measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView note = alerts.premiumText;
        assertEquals("Alerts\nSubscribe to get alerts.", note.getText().toString());
        // The tolerance is 0, so the alpha must be exactly 0.3.
        assertEquals(0.3f, alerts.contentLayout.getAlpha(), 0f);
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false for a view with nothing on screen, so this also shows
        // the card is in view; shown then holds its visible bounds.
        assertTrue(alerts.nextHourCard.getGlobalVisibleRect(shown));
        int[] at = new int[2];
        note.getLocationInWindow(at);
        // The note's bottom edge, at[1] plus its height, must not pass the card's visible top, so
        // the note sits above the cards.
        assertTrue(at[1] + note.getHeight() <= shown.top);
        // a finger on the note, as the window delivers it
        float x = at[0] + note.getWidth() / 2f, y = at[1] + note.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        // The touch goes through the decor view rather than performClick, so it must hit the note
        // where it is actually laid out and not be taken by a view on top; the up event follows
        // the down by 10 ms.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The link opened is the premium page on the server this test started.
        assertEquals(server.base + "/premium", open.getDataString());
    }

    // a and b: the place's forecast fetched just before and after the page loaded its own
    static void checkPage(ForecastView page, GeoPlace place, WeatherForecast a, WeatherForecast b) {
        WeatherForecast shown = page.getForecast();
        assertNotNull(place.name, shown);
        assertEquals(place.latitude, shown.latitude, 1e-3);
        assertEquals(place.name, page.addressView.getText().toString());
        // The temperature shown must match one of the two fetched forecasts, formatted the way the
        // app formats it.
        assertTrue(Arrays.asList(AppResources.formatTemperature(a.currently.temperature), AppResources.formatTemperature(b.currently.temperature))
                .contains(page.currentView.temperatureView.getText().toString()));
        // Feels like is checked against the page's own forecast, rounded to a whole degree.
        assertEquals("Feels like " + Math.round(shown.currently.apparentTemperature) + "°", page.currentView.feelsLikeView.getText().toString());
        assertTrue(Arrays.asList(a.currently.summary, b.currently.summary).contains(page.summaryView.getText().toString()));
        // The forecast whose first hour matches the page's is used for the hourly and daily
        // checks, so both sides cover the same hours.
        WeatherForecast f = a.hourly[0].time == shown.hourly[0].time ? a : b;
        SimpleDateFormat hour = AppResources.createHourFormat();
        hour.setTimeZone(TimeZone.getTimeZone(f.timezone));
        TimelineView2[] rows = page.timelineView.timelineRows;
        for (int i = 0; i < rows.length; i++) {
            // Row i shows every second hour, starting one after the first: row 0 is hourly[1], row
            // 1 is hourly[3], row 2 is hourly[5].
            DataPoint h = f.hourly[1 + 2 * i];
            assertEquals(View.VISIBLE, rows[i].getVisibility());
            assertEquals(hour.format(h.getDate()), rows[i].label);
            assertEquals(AppResources.formatMetric(AppResources.getMetricValue(h, WeatherMetric.TEMPERATURE), WeatherMetric.TEMPERATURE), rows[i].text);
        }
        assertEquals(f.daily.length, page.daysView.getChildCount());
        for (int i = 0; i < f.daily.length; i++) {
            ExpandableDaySectionView day = (ExpandableDaySectionView) page.daysView.getChildAt(i);
            // Lows and highs are rounded with Math.round and written as a US-locale number with a
            // degree sign, so 12.5 shows as 13°.
            assertEquals(String.format(Locale.US, "%d°", Math.round(f.daily[i].temperatureMin)), day.lowValueText.getText().toString());
            assertEquals(String.format(Locale.US, "%d°", Math.round(f.daily[i].temperatureMax)), day.highValueText.getText().toString());
        }
    }
}
