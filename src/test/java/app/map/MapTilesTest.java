/*
 * Runs the map layer controller and the static map image view against a local server and checks,
 * through the server's record of requested paths, that each layer and frame fetched its tiles.
 * awaitTile polls that record until a path fragment appears, so the tests wait on real network
 * traffic rather than on the map code's own callbacks.
 */
package app.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.StubServer;
import app.map.overlay.MapOverlay;
import app.map.tiles.radar.RadarTileSourceBuilder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.mousebird.maply.GlobeController;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.CacheableMapImageView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The map code against stubs/server/stub_server.py, reached through the map endpoint settings. One server for
// the class: the tile URL templates are read from the settings once, when their classes load.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapTilesTest {
    static StubServer server;
    Activity activity;

    @Before public void setUp() throws Exception {
        // Created only on the first setUp and then reused by every later test; use() still runs
        // before each one.
        if (server == null) server = new StubServer();
        server.use();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @AfterClass public static void stopServer() { if (server != null) server.stop(); }

    /**
     * Reads the server's /_tiles text up to 100 times, 100 ms apart, about ten seconds in all; the
     * failure message quotes the last text read, so a wrong path is easy to spot.
     */
    static void awaitTile(String part) throws Exception {
        String asked = "";
        for (int i = 0; i < 100 && !asked.contains(part); i++) {
            Thread.sleep(100);
            try (InputStream in = new URL(server.base + "/_tiles").openStream()) {
                asked = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(part + " not in " + asked, asked.contains(part));
    }

    @Test public void layersAndFramesRequestTheirTiles() throws Exception {
        GlobeController globe = new GlobeController(activity, new GlobeController.Settings());
        // The position is given in radians, longitude before latitude, at the same point the radar
        // image test uses; the last argument is the height.
        globe.setPositionGeo(Math.toRadians(-122.4), Math.toRadians(37.8), 0.2);
        MapLayerController controller = new MapLayerController(globe, new SphericalMercatorCoordSystem(), new Point(1080, 1920), true);

        controller.setLayer(activity, WeatherLayer.TEMPERATURE, false);
        controller.currentLayer.setFrame(globe, 3, false);
        RadarTileSourceBuilder frames = controller.currentLayer.getSourceBuilder();
        // Frame n's time is startTime + n × period; with a startTime of 1000 and a period of 600,
        // frame 3 asks for time 2800, followed by the /2/ path segment.
        awaitTile("/tiles/temperature/" + (frames.startTime + 3 * frames.period) + "/2/");
        awaitTile("/static/overlay/");
        awaitTile("/now/radar/");

        controller.setLayer(activity, WeatherLayer.PRECIP_FORECAST, false);
        controller.currentLayer.setFrame(globe, 5, false);
        // The builder is read again because the new layer has its own start time and period.
        frames = controller.currentLayer.getSourceBuilder();
        awaitTile("/tiles/precip/world/" + (frames.startTime + 5 * frames.period) + "/2/");
        awaitTile("/static/base/");
    }

    @Test public void staticRadarImageLoads() throws Exception {
        CacheableMapImageView view = new CacheableMapImageView(new ContextThemeWrapper(activity, R.style.BaseTheme_App));
        // Laying the view out at 600 × 400 first gives loadMap a size to cover with tiles.
        view.layout(0, 0, 600, 400);
        view.loadMap(WeatherLayer.RADAR, 37.8, -122.4, 7);
        // Waits up to 200 rounds of 50 ms, idling the main looper each time so loaded tiles can be
        // handed to the view.
        for (int i = 0; i < 200 && !view.allLoaded; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(view.allLoaded && view.allTilesReady());
        MapOverlay tile = view.tiles[1][1];
        assertNotNull(tile);
        assertTrue(!tile.items.isEmpty());
        awaitTile("/map/static/base/7/");
        awaitTile("/radar/7/");
        // Drawing onto a real bitmap runs the draw path with the loaded tiles; the test passes as
        // long as this does not throw.
        view.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
    }
}
