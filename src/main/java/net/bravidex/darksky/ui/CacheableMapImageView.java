/*
 * A radar map view that, in loadMap, takes a weather layer, derives the tile style from it and
 * starts loading the radar under the layer's key and a basemap name. Each tile load task it
 * creates gets two directories under the app cache dir. One is per basemap style: dark, overlay,
 * or shared by every other style. The other is named after the layer's data file. Directories are
 * created on first use and kept in fields. Tasks run on MapTileLoadTask's shared executor.
 */
package net.bravidex.darksky.ui;

import app.forecast.MapTileLoadTask;
import app.map.WeatherLayer;
import app.map.tiles.basemap.TileInfoParser;
import app.map.overlay.BitmapItem;
import app.net.ForecastApi;
import app.tasks.MapLoadTask;
import app.view.RadarMapView;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * An extension of RadarMapView that uses a local filesystem cache for tile images.
 */
public class CacheableMapImageView extends RadarMapView {

    /**
     * Set by loadMap. It must be set before any tile task is created, since getWeatherTileCacheDir
     * dereferences it.
     */
    public WeatherLayer mapSource;

    /**
     * Also set by loadMap. While it is null, the switch in getBaseMapTileCacheDir throws a
     * NullPointerException.
     */
    public TileInfoParser.MapStyle tileType;


    // cached directory references, created on first use
    public File tempBasemapCacheDir;
    /**
     * Each of these is null until its style is first requested, then reused.
     */
    public File precipBasemapCacheDir;
    public File precipDarkBasemapCacheDir;
    public File weatherCacheDir;
    /**
     * Set by every constructor to the context's cache directory, which is the parent of all the
     * tile folders.
     */
    public File cacheDir;


    public CacheableMapImageView(Context context) {
        super(context);
        cacheDir = context.getCacheDir();
    }

    @Override
    public boolean isMarkersOnTop() {
        // Markers are drawn above the tiles for every style except OVERLAY.
        return tileType != TileInfoParser.MapStyle.OVERLAY;
    }

    @Override
    public Executor getTaskExecutor() {
        return MapTileLoadTask.executor;
    }

    public CacheableMapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cacheDir = context.getCacheDir();
    }

    public CacheableMapImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cacheDir = context.getCacheDir();
    }

    public CacheableMapImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        cacheDir = context.getCacheDir();
    }

    /**
     * Returns a reference to the cache directory for a given tileType, creating if necessary.
     */
    private File getBaseMapTileCacheDir() {
        // BASE_DARK and OVERLAY each get their own folder. Every other style shares the plain
        // precipitation folder.
        switch (tileType) {
            case BASE_DARK:
                if (precipDarkBasemapCacheDir == null) {
                    precipDarkBasemapCacheDir = new File(cacheDir, "darksky_precip_basemap_dark");
                    // The mkdir result is not checked. If the folder already exists it returns
                    // false, and the File is returned either way.
                    precipDarkBasemapCacheDir.mkdir();
                }
                return precipDarkBasemapCacheDir;
            case OVERLAY:
                if (tempBasemapCacheDir == null) {
                    tempBasemapCacheDir = new File(cacheDir, "darksky_temp_basemap");
                    tempBasemapCacheDir.mkdir();
                }
                return tempBasemapCacheDir;
            default:
                if (precipBasemapCacheDir == null) {
                    precipBasemapCacheDir = new File(cacheDir, "darksky_precip_basemap");
                    precipBasemapCacheDir.mkdir();
                }
                return precipBasemapCacheDir;
        }
    }

    /**
     * Returns a reference to the cache directory for a given layer, creating if necessary.
     */
    private File getWeatherTileCacheDir() {
        String forecastName = mapSource.getDataFileName(true);
        if (weatherCacheDir == null || !forecastName.equals(weatherCacheDir.toString())) {
            weatherCacheDir = new File(cacheDir, forecastName);
            weatherCacheDir.mkdir();
        }
        return weatherCacheDir;
    }

    public void loadMap(WeatherLayer mapSource, double lat, double lng, int zoom) {
        this.mapSource = mapSource;
        // Determines both the basemap name passed to loadRadar and which basemap cache folder
        // tasks receive.
        this.tileType = this.mapSource.getStyle(getContext());
        String folder = this.mapSource.getKey();
        String basemap;
        switch (tileType) {
            case BASE_DARK:
                basemap = "basedark";
                break;
            case OVERLAY:
                basemap = "overlay";
                break;
            default:
                basemap = "base";
        }

        // The layer key serves as the radar folder.
        loadRadar(folder, basemap, lat, lng, zoom);
    }

    @Override
    public MapLoadTask createLoadTask(BitmapItem tile, int x, int y, int w, int h,
                                     int zoom, String path, String type, long hourTime,
                                     long pastFutureHourTime, RectF tileRect, RectF worldTileRect) {

        // Both cache folders are resolved at each task creation, so tasks follow the current layer
        // and style.
        return new MapTileLoadTask(this, tile, x, y, w, h, zoom, path, type, hourTime, pastFutureHourTime,
                getWeatherTileCacheDir(), getBaseMapTileCacheDir(), tileRect, worldTileRect, labelStyle,
                lineStyle, markerStyle, ForecastApi.decodeKey());
    }

    @Override
    public int getLocationMarkerWidthDp() {
        // The location marker is 30 dp wide.
        return 30;
    }

    @Override
    public int getLocationLabelTextSizeDp() {
        // The location label text size is 10 dp.
        return 10;
    }
}
