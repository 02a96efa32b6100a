/*
 * Runs the label overlay, a paging layer of vector tiles styled by LabelStyleGenerator. startLayer
 * adds the layer to a map controller and stopLayer removes it. The controller given to startLayer
 * is kept so that stopLayer removes the layer from that same controller. isRunning reports whether
 * a layer is currently held.
 */
package net.bravidex.darksky.map.datasources;

import android.app.Activity;
import android.graphics.Point;

import com.crashlytics.android.Crashlytics;
import com.mousebird.maply.CoordSystem;
import com.mousebird.maply.MapboxVectorTileSource;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.QuadPagingLayer;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import net.bravidex.darksky.map.LabelStyleGenerator;

import org.json.JSONObject;

public class LabelDataSource
{
    // The main source for data
    private static final String LABEL_SPEC = "{\"tiles\":[\"https://maps1.weathermaps.example/current/radar/{z}/{x}/{y}.mvt?type=globe\",\"https://maps2.weathermaps.example/current/radar/{z}/{x}/{y}.mvt?type=globe\",\"https://maps3.weathermaps.example/current/radar/{z}/{x}/{y}.mvt?type=globe\",\"https://maps4.weathermaps.example/current/radar/{z}/{x}/{y}.mvt?type=globe\"],\"minzoom\":1,\"maxzoom\":15,\"bounds\":[-180, -85.05112877980659, 180, " +
            "85.0511287798066],\"tilejson\": \"2.1.0\",\"version\": \"1.0.0\",\"attribution\": \"<a href='http://openstreetmap.org'>OSM contributors</a>\"}";

    private CoordSystem	coordSys = new SphericalMercatorCoordSystem();
    private MaplyBaseController control = null;
    private MapboxVectorTileSource tileSource = null;
    private QuadPagingLayer pagingLayer = null;

    public LabelDataSource() {}

    public QuadPagingLayer startLayer(Activity activity, MaplyBaseController inControl, float screenDensity,boolean darkStyle) {
        control = inControl;   // Keep around for removing things later
        LabelStyleGenerator	labelStyles;
        try {
            JSONObject precipJSON = new JSONObject(LABEL_SPEC);
            RemoteTileInfo tileInfo = new RemoteTileInfo(precipJSON);
            labelStyles = new LabelStyleGenerator(activity.getApplicationContext(), control, screenDensity, darkStyle);
            tileSource = new MapboxVectorTileSource(inControl, tileInfo, labelStyles);
            tileSource.debugOutput = false;
            pagingLayer = new QuadPagingLayer(control, coordSys, tileSource);
            // The importance set here is replaced by the screen-size check below in either case.
            pagingLayer.setImportance(1024.0 * 1024.0);
            Point displaySize = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
            // Uses the shorter screen side in pixels. A 720x1280 display gives 720, which is below
            // 1024, so the importance drops to a quarter of the large-screen value.
            if (Math.min(displaySize.x,displaySize.y) < 1024.0 ) {
                // Small screen should load fewer tiles
                pagingLayer.setImportance(256.0 * 1024.0);
            } else {
                pagingLayer.setImportance(1024.0 * 1024.0);
            }
            pagingLayer.setSingleLevelLoading(true);
            control.addLayer(pagingLayer);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return pagingLayer;
    }

    public boolean isRunning() {
        return pagingLayer != null;
    }

    /**
     * Removes the layer only when both a controller and a layer are held, but drops the controller
     * in every case, so a second call does nothing.
     */
    public void stopLayer() {
        if (control != null && pagingLayer != null) {
            control.removeLayer(pagingLayer);
            tileSource = null;
            pagingLayer = null;
        }
        control = null;
    }
}
