/*
 * Adds a vector-tile weather layer whose tiles carry labelled values for one weather field. The
 * constructor fixes the paging importance from the screen's smaller side and creates the label
 * styles. addLayer fills the TileJSON template with the field for the weather type, the time and
 * the key. It then builds a MapboxVectorTileSource styled by LabelStyleProvider inside a
 * QuadPagingLayer. equals treats two layers as the same when weather type and theme match.
 */
package app.map.weather;

import app.map.WeatherLayer;
import app.map.tiles.TileLayerControl;
import app.net.ForecastApi;
import app.util.UnitConverter;

import android.content.Context;
import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mousebird.maply.CoordSystem;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.MapboxVectorTileSource;
import com.mousebird.maply.QuadPagingLayer;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import app.util.AppResources;

import org.json.JSONObject;

public class WeatherTileLayer implements TileLayerControl {

    /**
     * Holds a TileJSON document, not a bare URL. addLayer replaces {unix}, {field} and {k}, and
     * the tile source fills {z}, {x} and {y} per tile. Zoom runs 1 to 11 within Web Mercator's
     * latitude limits.
     */
    public static final @NonNull String tileUrlTemplate =
            "{\"tiles\":[\"" + AppResources.getBaseUrl() + "/{unix}/{field}/{z}/{x}/{y}.mvt?type=globe&key={k}\"]," +
                    "\"minzoom\":1,\"maxzoom\":11,\"bounds\":[-180, -85.05112877980659, 180, 85.0511287798066]," +
                    "\"tilejson\": \"2.1.0\",\"version\": \"1.0.0\",\"attribution\": \"<a href='http://openstreetmap.org'>OSM contributors</a>\"}";

    public final @NonNull WeatherLayer weatherType;
    public final @NonNull String unixTime;
    /**
     * Stored but not used for the time in the URL; unixTime is always "now".
     */
    public final long timestamp;
    public final double importance;
    public @Nullable QuadPagingLayer layer;

    public final LabelStyleProvider labelStyles;

    public WeatherTileLayer(@NonNull Context context, @NonNull WeatherLayer weatherType, @NonNull Point displayPixels,
                     boolean lightTheme, long timestamp) {
        final float maxPixels = 1024f;

        // Lower importance of labels on small screens
        int density = 256;
        // On a 720 × 1280 screen the smaller side, 720, is under 1024, so density drops to 64 and
        // importance becomes 64 × 4096 = 262144. At 1024 or more it stays 256 × 4096 = 1048576.
        int minPx = Math.min(displayPixels.x, displayPixels.y);
        if (minPx < maxPixels) {
            density /= 4;
        }
        this.importance = density * 4096.0;
        this.weatherType = weatherType;
        this.timestamp = timestamp;

        float displayScale = context.getResources().getDisplayMetrics().density;
        labelStyles = new LabelStyleProvider(context, displayScale, lightTheme);

        unixTime = "now";
    }

    public @Override void addLayer(@NonNull GlobeController controller, @NonNull CoordSystem coordSystem) {
        String url = tileUrlTemplate;
        String field = "";
        // Ordinals 0 to 2 all read the radar field. Temperature units are lower-cased, but speed
        // units are used as returned.
        switch (weatherType.ordinal()) {
            case 0:
            case 1:
            case 2:
                field = "radar";
                break;
            case 3:
                field = "apparent_temperature_" + UnitConverter.getTemperatureUnit(UnitConverter.currentSystem).toLowerCase();
                break;
            case 4:
                field = "dew_point_" + UnitConverter.getTemperatureUnit(UnitConverter.currentSystem).toLowerCase();
                break;
            case 5:
                field = "wind_speed_" + UnitConverter.getSpeedUnit(UnitConverter.currentSystem);
                break;
            case 6:
                field = "wind_gust_" + UnitConverter.getSpeedUnit(UnitConverter.currentSystem);
                break;
            case 7:
                field = "sea_level_pressure_hpa";
                break;
            case 8:
                field = "cloud_cover";
                break;
            case 9:
                field = "ozone_du";
                break;
        }
        url = url.replace("{field}", field);
        url = url.replace("{unix}", unixTime);
        url = url.replace("{k}", ForecastApi.decodeKey());

        QuadPagingLayer newLayer = null;
        // Any exception from parsing or building is swallowed, leaving newLayer null.
        try {
            RemoteTileInfo remoteInfo = new RemoteTileInfo(new JSONObject(url));

            MapboxVectorTileSource vectorSource = new MapboxVectorTileSource(controller, remoteInfo, labelStyles);
            vectorSource.debugOutput = false;

            newLayer = new QuadPagingLayer(controller, new SphericalMercatorCoordSystem(), vectorSource);
            newLayer.setImportance(importance);
            // Single-level loading fetches only the zoom level being shown rather than every level
            // above it.
            newLayer.setSingleLevelLoading(true);
        }
        catch (Exception ignored) {
        }

        layer = newLayer;
        controller.addLayer(layer);
    }

    public @Override boolean equals(@Nullable Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof WeatherTileLayer) {
            WeatherTileLayer other = (WeatherTileLayer)obj;
            // Timestamp, importance and screen size are not compared, so layers for different
            // times or screens are equal when type and theme match.
            return this.weatherType.equals(other.weatherType) &&
                    this.labelStyles.lightTheme == other.labelStyles.lightTheme;
        }
        return false;
    }

    public @Override void removeLayer(@NonNull GlobeController controller) {
        if (layer != null) {
            controller.removeLayer(layer);
            layer = null;
        }
    }
}
