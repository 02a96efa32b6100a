/*
 * Drives the place search dialog and the saved-places screen against a local server, then checks
 * what the stored preferences hold afterwards. Each test gets a new server, freshly initialised
 * preferences and an activity built with the app theme. search opens a dialog, types a query and
 * waits for its adapter, while labels, pick and names read or act on the results. The main looper
 * is idled by hand throughout, because the dialog and list post their work to it while network
 * answers arrive on other threads.
 */
package app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.StubServer;
import app.cache.AppPrefs;
import app.cache.LocationHelper;
import app.data.forecast.GeoPlace;
import app.forecast.search.SearchResult;
import app.util.AppResources;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

import net.bravidex.darksky.R;
import net.bravidex.darksky.listeners.LocationTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// Place search against stubs/server/stub_server.py (forecast endpoint setting), saved places, current location.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "h2000dp")
public class SearchTest {
    StubServer server;
    Application app;
    AppCompatActivity activity;

    @Before public void start() throws Exception {
        server = new StubServer();
        server.use();
        app = RuntimeEnvironment.getApplication();
        // The static prefs field outlives a single test, so it is cleared before initPrefs runs
        // for this one.
        AppPrefs.prefs = null;
        AppPrefs.initPrefs(app);
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the bare activity before setup() runs onCreate, so the views it
        // inflates use the app theme.
        c.get().setTheme(R.style.BaseTheme_App);
        activity = c.setup().get();
    }

    @After public void stop() { server.stop(); }

    /**
     * Polls up to 200 times, idling the main looper and then sleeping 25 ms, so a condition gets
     * about five seconds of real time for background work plus every posted main-thread task; it
     * returns early once done holds and fails the test if it never does.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Types the text into the search dialog and waits for the adapter to show the answer. */
    LocationSearchFragment search(String text) throws Exception {
        LocationSearchFragment f = new LocationSearchFragment();
        Bundle args = new Bundle();
        args.putInt("request_code", 100);
        f.setArguments(args);
        f.show(activity.getSupportFragmentManager(), "SearchAutocompleteFragment");
        // Idling once lets the dialog create its view, so resultList and its adapter exist before
        // the text is set.
        shadowOf(Looper.getMainLooper()).idle();
        LocationSearchFragment.ResultsAdapter a = (LocationSearchFragment.ResultsAdapter) f.resultList.getAdapter();
        ((EditText) f.getView().findViewById(R.id.editText)).setText(text);
        // The wait ends when results arrive or the adapter's state leaves OK, so a query with no
        // matches, which ends in EMPTY, returns too instead of timing out.
        await(() -> !a.results.isEmpty() || a.state != LocationSearchFragment.ResultState.OK);
        return f;
    }

    /**
     * Advances the main looper's clock by 100 ms, which also runs tasks posted with a delay, not
     * only those already due.
     */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /**
     * Reads the adapter's result list rather than the shown rows, so it works whether or not the
     * dialog has laid them out.
     */
    static List<String> labels(LocationSearchFragment f) {
        List<String> l = new ArrayList<>();
        for (SearchResult r : ((LocationSearchFragment.ResultsAdapter) f.resultList.getAdapter()).results) l.add(r.label);
        return l;
    }

    /**
     * Builds and binds a holder for row i by hand and clicks its item view, so the row's click
     * handling runs even if the list never laid that row out; the idle afterwards lets the
     * resulting dialog changes take effect.
     */
    static void pick(LocationSearchFragment f, int i) {
        LocationSearchFragment.ResultsAdapter a = (LocationSearchFragment.ResultsAdapter) f.resultList.getAdapter();
        LocationSearchFragment.ResultHolder h = a.onCreateViewHolder(f.resultList, 0);
        a.onBindViewHolder(h, i);
        h.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> names(List<GeoPlace> places) {
        List<String> l = new ArrayList<>();
        for (GeoPlace p : places) l.add(p.name);
        return l;
    }

    @Test public void searchPickReorderDelete() throws Exception {
        LocationSearchFragment f = search("san");
        assertEquals(List.of("San Francisco, CA, USA", "San Diego, CA, USA", "Santiago, Chile"), labels(f));
        pick(f, 0);
        // Picking a result closes the dialog, so it is no longer added to the activity.
        assertFalse(f.isAdded());
        f = search("Lon");
        assertEquals(List.of("London, England, United Kingdom"), labels(f));
        // an empty text clears the list and sends nothing
        ((EditText) f.getView().findViewById(R.id.editText)).setText(" ");
        assertTrue(labels(f).isEmpty());
        assertEquals(View.GONE, f.getView().findViewById(R.id.search_status).getVisibility());
        // No entry under the empty key shows the blank text never went into the dialog's result
        // cache.
        assertFalse(f.resultCache.containsKey(""));
        // the same text again comes from the dialog's cache
        ((EditText) f.getView().findViewById(R.id.editText)).setText("Lon");
        // The lambda below needs an effectively final variable and f is reassigned, hence the
        // copy.
        LocationSearchFragment g = f;
        await(() -> labels(g).size() == 1);
        pick(f, 0);
        // recent searches, newest first
        assertEquals(List.of("London, England, United Kingdom", "San Francisco, CA, USA"), names(AppPrefs.getSavedLocations()));
        // The saved London entry keeps the picked result's coordinates, not just its label.
        assertEquals(51.5074, AppPrefs.getSavedLocations().get(0).latitude, 1e-4);
        // For "zzz" search returns once the adapter leaves OK, and the state it reached must be
        // EMPTY.
        assertEquals(LocationSearchFragment.ResultState.EMPTY, ((LocationSearchFragment.ResultsAdapter) search("zzz").resultList.getAdapter()).state);

        SearchFragment s = new SearchFragment();
        AppResources.showFragment(activity, s, "SearchFragment");
        frame();
        RecyclerView list = s.recyclerView;
        // rows: saved header, current location, recent header, London, San Francisco, storm header
        BiPredicate<Integer, Integer> move = (from, to) -> s.new ItemMoveCallback(s.adapter).onMove(list,
                list.findViewHolderForAdapterPosition(from), list.findViewHolderForAdapterPosition(to));
        // Moving San Francisco from 4 to 3 puts it above London, still inside the recent section.
        assertTrue(move.test(4, 3));
        frame();
        // San Francisco over the recent header: saved
        assertTrue(move.test(3, 2));
        frame();
        // London deleted
        ((SearchFragment.DraggableViewHolder) list.findViewHolderForAdapterPosition(4)).deleteButton.performClick();
        frame();
        s.handleBackPressed();
        // a restart reads the stored lists again
        AppPrefs.prefs = null;
        AppPrefs.initPrefs(app);
        ArrayList<GeoPlace> tabs = AppPrefs.getSavedLocationsTabs();
        assertEquals(2, tabs.size());
        // The first tab is the current-location entry, which GeoPlace.isEmpty accepts, and San
        // Francisco follows it as the one place saved by dragging.
        assertTrue(GeoPlace.isEmpty(tabs.get(0)));
        assertEquals("San Francisco, CA, USA", tabs.get(1).name);
        // London was the only recent search left, so deleting it leaves that list empty.
        assertTrue(AppPrefs.getSavedLocations().isEmpty());
    }

    @Test public void currentLocation() throws Exception {
        // Both location permissions are granted before the tracker starts, and the shadow
        // LocationManager is given a location to report.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        LocationTracker tracker = new LocationTracker(app);
        tracker.create();
        tracker.connect();
        // The tracker's first location arrives asynchronously, so the test waits for it rather
        // than reading it at once.
        await(() -> tracker.getLocation() != null);
        assertEquals(48.8566, tracker.getLocation().getLatitude(), 1e-4);
        LocationHelper helper = new LocationHelper(app);
        // A LocationHelper built afterwards already holds that location, with the longitude as the
        // second value of lastLocation.
        assertEquals(2.3522, helper.lastLocation.getSecond(), 1e-2);
        // the search is focused on the stored location: nearest first
        assertEquals(List.of("Santiago, Chile", "San Diego, CA, USA", "San Francisco, CA, USA"), labels(search("san")));
    }
}
