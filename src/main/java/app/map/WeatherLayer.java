/*
 * Lists the map data layers and gives each one its settings: a data key, refresh and stale
 * intervals, a shader, a basemap style, a data file name and a cache folder. MapLayerController
 * reads getStyle and createShader when it builds layers. getCacheDirectory combines
 * getDataFileName with a base folder and creates that folder.
 */
package app.map;

import app.map.imagery.ColorRampShader;
import app.map.tiles.basemap.TileInfoParser.MapStyle;
import app.map.tiles.radar.render.PrecipShader;

import android.content.Context;

import com.mousebird.maply.GlobeController;
import com.mousebird.maply.MaplyTexture;
import com.mousebird.maply.Shader;

import java.io.File;

import net.bravidex.darksky.R;

/** Maply weather data businesslogic/renderers */
public enum WeatherLayer {
    PRECIP_FORECAST, TEMPERATURE, RADAR, APPARENT_TEMPERATURE, DEW_POINT,
    WIND_SPEED, WIND_GUST, MSL_PRESSURE, CLOUD_COVER, OZONE;

    /**
     * valueOf needs an exact, case-sensitive constant name, so "radar", an unknown name or null
     * all give PRECIP_FORECAST.
     */
    public static WeatherLayer parse(String value) {
        if (value != null) {
            try { return WeatherLayer.valueOf(value); }
            catch (IllegalArgumentException ex) {
                return PRECIP_FORECAST; }}
        return PRECIP_FORECAST;
    }

    public static WeatherLayer[] defaultLayers() {
        // A new array is built on each call, so callers may change it freely.
        return new WeatherLayer[] { RADAR, PRECIP_FORECAST, TEMPERATURE };
    }

    public String getKey() {
        switch(this) {
            case TEMPERATURE: return "temperature_k";
            case APPARENT_TEMPERATURE: return "apparent_temperature_k";
            case DEW_POINT: return "dew_point_k";
            case PRECIP_FORECAST: return "precipitation_intensity_dbz";
            case CLOUD_COVER: return "cloud_cover";
            case MSL_PRESSURE: return "sea_level_pressure_pa";
            case WIND_SPEED: return "wind_speed_mps";
            case WIND_GUST: return "wind_gust_mps";
            case OZONE: return "ozone_du";
            case RADAR: return "radar"; }
        // Every current constant has a case above, so none of them reaches this empty-string
        // return.
        return "";
    }

    /**
     * RADAR refreshes every 600 s and PRECIP_FORECAST every 64,800 s; all other layers use 43,200
     * s.
     */
    public long getRefreshSeconds() {
        switch(this) {
            case RADAR: return 10 * 60;
            case PRECIP_FORECAST: return 18 * 60 * 60; }
        return 12 * 60 * 60;
    }

    /**
     * PRECIP_FORECAST goes stale after 8,640 s and RADAR after 200 s; all other layers after 7,200
     * s.
     */
    public long getStaleSeconds() {
        switch(this) {
            case PRECIP_FORECAST: return 8640;
            case RADAR: return 200; }
        return 2 * 60 * 60;
    }

    public Shader createShader(GlobeController globe, MaplyTexture texture) {
        Shader shader;
        switch (this) {
            case PRECIP_FORECAST:
                // PRECIP_FORECAST passes 0 to ColorRampShader, while the non-radar default passes
                // -1.
                shader = new ColorRampShader(globe, 0);
                break;
            case RADAR:
                shader = new PrecipShader(globe);
                break;
            default:
                shader = new ColorRampShader(globe, -1);
                break; }
        // Only a valid shader is registered with the globe and bound to the texture as
        // "s_colorRamp"; an invalid shader is still returned, but unregistered.
        if (shader.valid()) {
            globe.addShaderProgram(shader, shader.getName());
            shader.addTexture("s_colorRamp", texture);
        } else {
            Exception wth = new Exception("Failed to create shader");
        }
        return shader;
    }

    public MapStyle getStyle(Context context) {
        switch (this) {
            case RADAR:
            case PRECIP_FORECAST:
                // The night-mode boolean resource chooses between BASE_DARK and BASE; all other
                // layers use OVERLAY.
                return context.getResources().getBoolean(R.bool.is_night_mode) ? MapStyle.BASE_DARK : MapStyle.BASE;
        }
        return MapStyle.OVERLAY;
    }

    public String getDataFileName(boolean isHighResolution) {
        switch (this) {
            case PRECIP_FORECAST:
                if (isHighResolution) { return "darksky_precipitation_intensity_dbz"; }
                else { return "darksky_lowres_precip"; }
            case RADAR:
                if (isHighResolution) { return "darksky_radar"; }
                else { return "darksky_highres_radar"; }
            // TEMPERATURE ignores the resolution flag.
            case TEMPERATURE:
                return "darksky_lowres_temp";
        }
        // Example: WIND_GUST gives "darksky_wind_gust_mps".
        return "darksky_" + getKey();
    }

    /** Get the cache folder where data is stored for a specific weather layer. */
    public File getCacheDirectory(File baseDir, boolean isHighResolution) {
        File file = new File(baseDir, getDataFileName(isHighResolution));
        //noinspection ResultOfMethodCallIgnored
        file.mkdir();
        return file;
    }
}
