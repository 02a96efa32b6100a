/*
 * Creates and removes the vector tile layer that draws map text labels. startLayer parses a fixed
 * TileJSON spec and styles its features with a LabelStyleGenerator built from the label scale and
 * halo setting. The features pass through a MapboxVectorTileSource into a QuadPagingLayer, which
 * is added to the controller. stopLayer takes the layer off again, and isRunning reports whether a
 * layer reference is held.
 */
package net.bravidex.darksky.map;

import android.app.Activity;
import android.graphics.Point;

import com.crashlytics.android.Crashlytics;
import com.mousebird.maply.CoordSystem;
import com.mousebird.maply.MapboxVectorTileSource;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.QuadPagingLayer;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import org.json.JSONObject;

/**
 * Handles building the data source for the text labels layer
 */
public class LabelDataSource {

    /**
     * Four mirror host templates serve vector tiles for zoom levels 1 through 15.
     */
    String labelSpec = "{\"tiles\":[\"https://maps1.weathertiles.example/current/radar/{z}/{x}/{y}.mvt?type=globe\",\"https://maps2.weathertiles.example/current/radar/{z}/{x}/{y}.mvt?type=globe\",\"https://maps3.weathertiles.example/current/radar/{z}/{x}/{y}.mvt?type=globe\",\"https://maps4.weathertiles.example/current/radar/{z}/{x}/{y}.mvt?type=globe\"],\"minzoom\":1,\"maxzoom\":15,\"bounds\":[-180, -85.05112877980659, 180, 85.0511287798066],\"tilejson\": \"2.1.0\",\"version\": \"1.0.0\",\"attribution\": \"<a href='http://openstreetmap.org'>OSM contributors</a>\"}";
    CoordSystem coordSys = new SphericalMercatorCoordSystem();
    MaplyBaseController control = null;
    MapboxVectorTileSource tileSource = null;
    QuadPagingLayer pagingLayer = null;

    public boolean isRunning()
    {
        return pagingLayer != null;
    }

	// On small screens, use a lower importance for the paging layer
    public QuadPagingLayer startLayer(Activity activity, MaplyBaseController baseController, float labelScale, boolean transparentLabelHalo) {
        control = baseController;

        // Any exception is only logged to Crashlytics. pagingLayer stays null if the failure came
        // before the layer was built.
        try {
            JSONObject json = new JSONObject(labelSpec);
            RemoteTileInfo labelTileInfo = new RemoteTileInfo(json);
            LabelStyleGenerator labelStyleGen = new LabelStyleGenerator(activity, control, labelScale, transparentLabelHalo);
            tileSource = new MapboxVectorTileSource(control, labelTileInfo, labelStyleGen);
            tileSource.debugOutput = false;
            pagingLayer = new QuadPagingLayer(control, coordSys, tileSource);
            pagingLayer.setImportance(1024 * 1024);
            Point screenSize = new Point();
			activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
			// A 720 by 1280 display has a shortest side of 720 and gets 262,144. A 1080 by 1920
			// display gets 1,048,576.
			if (Math.min(screenSize.x, screenSize.y) < 1024) {
				pagingLayer.setImportance(256*1024);
			} else {
				pagingLayer.setImportance(1024 * 1024);
			}
			pagingLayer.setSingleLevelLoading(true);
            control.addLayer(pagingLayer);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return pagingLayer;
    }
	
	public void stopLayer()
	{
		// The layer is removed only when both references are set, but control is cleared in every
		// case. After any call, the controller passed to startLayer is no longer held.
		if (control != null && pagingLayer != null)
		{
			control.removeLayer(pagingLayer);
            tileSource = null;
            pagingLayer = null;
		}
		control = null;
	}
	
}
