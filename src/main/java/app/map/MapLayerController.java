/*
 * Manages what a GlobeController shows: one basemap, one data layer (a RadarLayer or an
 * ImageOverlay), one WeatherTileLayer overlay, and a cache of colour-ramp textures keyed by
 * LayerType. setLayer is the main entry point. It keeps the basemap unless the style changes,
 * always rebuilds the data layer, reloads the overlay when the layer type differs, sets the zoom
 * limits and, if asked, animates the height. The clear methods remove a layer from the globe and
 * null its field, and setLayer's null checks rely on that to decide what to rebuild. loadOverlay
 * and getTargetZoom switch on weatherLayer, so they need a setLayer call with a non-null layer
 * first.
 */
package app.map;

import app.map.imagery.ImageOverlay;
import app.map.tiles.basemap.BasemapLayer;
import app.map.tiles.basemap.TileInfoParser.MapStyle;
import app.map.tiles.radar.RadarLayerControl;
import app.map.tiles.radar.render.RadarLayer;
import app.map.weather.WeatherTileLayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.mousebird.maply.CoordSystem;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MaplyTexture;
import com.mousebird.maply.Mbr;
import com.mousebird.maply.Point2d;

import java.util.HashMap;

import net.bravidex.darksky.R;

/** Controls the display and interaction with layers on a MaplyBaseController. */

public class MapLayerController {
    public final GlobeController globe;
    public final CoordSystem coordSystem;
    public final float defaultZoom;
    public final float zoomLimit;
    public final Point screenSize;
    /**
     * Five lon/lat boxes built in the constructor and handed to every new RadarLayer.
     */
    public final Mbr[] bounds;
    /**
     * Only loadTexture writes to this map, and nothing here removes entries, so each LayerType is
     * decoded and added to the globe at most once.
     */
    public final HashMap<LayerType, MaplyTexture> textureCache;

    public BasemapLayer baseLayer;
    public RadarLayerControl currentLayer;
    public WeatherTileLayer overlayLayer;
    /**
     * The layer most recently applied by setLayer; it stays null until the first call with a
     * non-null argument.
     */
    public WeatherLayer weatherLayer;

    /** Cleanup old cache entries lazily. */
    public CacheCleaner cacheCleaner;

    public enum LayerType {
        PRECIP, TEMPERATURE, WIND, PRESSURE, CLOUD_COVER, OZONE }

    /** Initialize the controller. */
    public MapLayerController(GlobeController theGlobe, CoordSystem mercCoordSystem, Point screenSize_,
                       boolean landscape) {
        globe = theGlobe;
        coordSystem = mercCoordSystem;
        screenSize = screenSize_;
        // FromDegrees takes longitude first, so the first box spans longitudes -130 to -63 and
        // latitudes 23 to 51.
        Point2d ll = Point2d.FromDegrees(-130, 23);
        Point2d ur = Point2d.FromDegrees(-63, 51);
        Point2d ur_Alaska = Point2d.FromDegrees(-127, 72);
        Point2d ll_Alaska = Point2d.FromDegrees(-178, 50);
        Point2d ll_Hawaii = Point2d.FromDegrees(-162, 17);
        Point2d ur_Hawaii = Point2d.FromDegrees(-152, 24);
        Point2d ll_PuertoRico = Point2d.FromDegrees(-68, 17);
        Point2d ur_PuertoRico = Point2d.FromDegrees(-64, 19);
        Point2d ll_Ireland = Point2d.FromDegrees(-12, 49);
        Point2d ur_Ireland = Point2d.FromDegrees(3, 59.7);

        bounds = new Mbr[]{
                new Mbr(ll, ur),
                new Mbr(ll_Alaska, ur_Alaska),
                new Mbr(ll_Hawaii, ur_Hawaii),
                new Mbr(ll_PuertoRico, ur_PuertoRico),
                new Mbr(ll_Ireland, ur_Ireland)
        };
        textureCache = new HashMap<>();


        // Height limits: landscape allows zooming out to 3.0 with default 2.0, else 1.5 and
        // 1.0.
        zoomLimit = landscape ? 3.0f : 1.5f;
        // defaultZoom is the height used when leaving radar and the target that getTargetZoom
        // returns for non-radar layers.
        defaultZoom = landscape ? 2.0f : 1.0f;
    }

    /** If a radar layer is active, hide it. */
    public void hideRadarLayer() {
        // Only a RadarLayer has an offline layer; an ImageOverlay passes through untouched.
        if (currentLayer instanceof RadarLayer) {
            RadarLayer layer = (RadarLayer) currentLayer;
            // The sticker is cleared and the offline layer disabled only when that layer exists
            // and is currently enabled.
            boolean showLast = layer.offlineLayer != null && layer.offlineLayer.getEnable();
            if (showLast) {
                layer.clearSticker(globe);
                if (layer.offlineLayer != null) {
                    layer.offlineLayer.setEnable(false);
                }
            }
        }
    }

    /** Destroy the current base layer. */
    public final void clearBaseLayer() {
        if (baseLayer != null) {
            baseLayer.removeLayer(globe);
            baseLayer = null;
        }
    }

    /** Destroy the current overlay layer. */
    public void clearOverlay() {
        if (overlayLayer != null) {
            overlayLayer.removeLayer(globe);
            overlayLayer = null;
        }
    }

    /** Destroy the current weather layer. */
    public final void clearCurrentLayer() {
        // Clear current layers
        if (currentLayer != null) {
            // The radar's offline layer is hidden before the layer itself is removed from the
            // globe.
            hideRadarLayer();
            currentLayer.removeLayer(globe);
            currentLayer = null;
        }
    }

    /** Apply a weather layer to the map. */
    public void setLayer(Context context, final WeatherLayer weatherLayer_, boolean animateTransition) {
        // Because && binds tighter than ||, the call returns early either for a null argument or
        // for the same layer when both the data layer and the basemap exist. In both cases nothing
        // changes.
        if (weatherLayer == weatherLayer_ && currentLayer != null && baseLayer != null
            || weatherLayer_ == null) {
            return; }

        // The previous layer is kept so the zoom step below can tell whether radar mode is being
        // entered or left.
        WeatherLayer oldLayer = weatherLayer;
        weatherLayer = weatherLayer_;
        MapStyle newStyle = weatherLayer.getStyle(context);

        // Radar caps the zoom-out height at 0.25. Other layers use zoomLimit, which is 3.0 in
        // landscape and 1.5 otherwise.
        float zoomLimit_ = weatherLayer == WeatherLayer.RADAR? 0.25f : zoomLimit;

        // Destroy old layers
        if (baseLayer == null || baseLayer.style != newStyle) {
            clearBaseLayer();
            baseLayer = new BasemapLayer(newStyle);
            baseLayer.addLayer(globe, coordSystem);
        }

        // The data layer is always rebuilt, even between layers that share a texture, such as
        // TEMPERATURE and DEW_POINT.
        if (currentLayer != null) { clearCurrentLayer(); }

        switch (weatherLayer_) {
            case RADAR:
                MaplyTexture texture = loadTexture(context, LayerType.PRECIP);
                RadarLayer layer = new RadarLayer(texture, bounds);
                this.currentLayer = layer;
                currentLayer.addLayer(globe, coordSystem);
                break;
            default:
                LayerType type;
                // Several layers share a ramp: the three temperature kinds share TEMPERATURE, and
                // both wind kinds share WIND. RADAR is the only constant that reaches the inner
                // default, and it is already taken by the outer case.
                switch (weatherLayer_) {
                    case TEMPERATURE:
                    case APPARENT_TEMPERATURE:
                    case DEW_POINT:
                        type = LayerType.TEMPERATURE;
                        break;
                    case PRECIP_FORECAST:
                        type = LayerType.PRECIP;
                        break;
                    case CLOUD_COVER:
                        type = LayerType.CLOUD_COVER;
                        break;
                    case MSL_PRESSURE:
                        type = LayerType.PRESSURE;
                        break;
                    case WIND_SPEED:
                    case WIND_GUST:
                        type = LayerType.WIND;
                        break;
                    case OZONE:
                        type = LayerType.OZONE;
                        break;
                    default:
                        type = LayerType.PRECIP;
                        break;

                }
                MaplyTexture texture2 = loadTexture(context, type);
                currentLayer = new ImageOverlay(weatherLayer_, texture2);
                currentLayer.addLayer(globe, coordSystem);
                break;
        }

        // Reload the overlay if this is a different layer
        if (overlayLayer == null || overlayLayer.weatherType != weatherLayer_) {
            clearOverlay();
            loadOverlay(context, System.currentTimeMillis() / 1000);
        }

         // The minimum height is always 0.0025, while the maximum depends on whether radar is
         // shown.
         globe.setZoomLimits(0.0025f, zoomLimit_);

        // Update the zoom to match what we're showing
        if (animateTransition && globe.getPositionGeo() != null) {
            double zoom = globe.getPositionGeo().getZ();
            double newZoom = zoom;
            if (weatherLayer == WeatherLayer.RADAR) {
                // When transitioning to radar mode, zoom in if we're zoomed out, else stay
                if (zoom > 0.25) {
                    newZoom = 0.2f;
                }
            } else if (oldLayer == WeatherLayer.RADAR) {
                // When transitioning out of radar mode, zoom out only if zoomed in
                if (zoom <= 0.25) {
                    newZoom = defaultZoom;
                }
            }
            if (zoom != newZoom) {
                // Animate faster for small changes
                double d = Math.abs(newZoom - zoom);
                double t;
                // Example: a move from 0.3 to 0.2 has d ≈ 0.1, so it takes 0.7 s; a d between 0.25
                // and 0.5 takes 1.0 s.
                if (d < 0.25) { t = 0.7; }
                else if (d < 0.5) { t = 1.0; }
                else { t = 1.2; }

                // Only the height changes; the current x and y are passed back unchanged.
                globe.animatePositionGeo(globe.getPositionGeo().getX(),
                        globe.getPositionGeo().getY(), newZoom, t);
            }
        }
    }

    /** Apply a weather tile layer to the map for the given time in seconds. */
    public void loadOverlay(Context context, long date) {
        // The light theme is used only for PRECIP_FORECAST and RADAR.
        boolean lightTheme = false;
        switch (weatherLayer) {
            case PRECIP_FORECAST:
            case RADAR:
                lightTheme = true;
                break;
        }
        // The field is overwritten without removing an existing overlay from the globe, so callers
        // must call clearOverlay first, as setLayer does.
        this.overlayLayer = new WeatherTileLayer(context, weatherLayer, screenSize, lightTheme, date);
        overlayLayer.addLayer(globe, coordSystem);
    }

    /**
     * Radar returns 0.05 in perspective view and 0.20 otherwise; every other layer returns
     * defaultZoom.
     */
    public double getTargetZoom(boolean isPerspective) {
        switch (weatherLayer) {
            case RADAR:
                return isPerspective ? 0.05f : 0.20f;
            default:
                return defaultZoom;
        }
    }

    /** Check whether we're at an appropriate zoom level for the currently
     * selected data layer. */
    public boolean isZoomInRange(double height) {
        // Check if we're close enough to see this data.
        float zoomLimit_ = weatherLayer == WeatherLayer.RADAR ? 0.25f : zoomLimit;
        // The range is half-open: for radar, a height of exactly 0.25 is out of range, and
        // negative heights are always rejected.
        return height >= 0 && height < zoomLimit_;
    }

    public final MaplyTexture loadTexture(Context context, LayerType type) {
        MaplyTexture texture = textureCache.get(type);
        if (texture == null) {
            final int resource;
            switch(type) {
                case TEMPERATURE: resource = R.drawable.color_ramp_temperature; break;
                case PRESSURE: resource = R.drawable.color_ramp_pressure; break;
                case CLOUD_COVER: resource = R.drawable.color_ramp_cloud_cover; break;
                case OZONE: resource = R.drawable.color_ramp_ozone; break;
                case WIND: resource = R.drawable.color_ramp_wind; break;
                case PRECIP:
                // PRECIP and any unmatched type share the precipitation ramp.
                default: resource = R.drawable.color_ramp_precip; break;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Turning off inScaled decodes the ramp at its pixel size, with no density scaling, so
            // the texture matches the drawable exactly.
            opts.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource, opts);
            // ThreadCurrent asks the globe to add the texture on the calling thread before the
            // result is cached.
            texture = globe.addTexture(bitmap, new MaplyBaseController.TextureSettings(),
                    MaplyBaseController.ThreadMode.ThreadCurrent);
            textureCache.put(type, texture);
        }
        return texture;
    }
}
