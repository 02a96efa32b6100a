/*
 * Wraps one animated, shader-driven tile layer for a weather type behind the RadarLayerControl
 * calls. addLayer must run first: it builds the shader and a multiplexed tile source, configures a
 * QuadImageTileLayer and hands it to the controller. enable, setFrame and getFrameStatus act on
 * that layer, and they do nothing or return null before addLayer or after removeLayer.
 */
package app.map.imagery;

import app.map.WeatherLayer;
import app.map.tiles.radar.RadarLayerControl;
import app.map.tiles.radar.RadarTileSourceBuilder;
import app.net.ForecastApi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mousebird.maply.CoordSystem;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.MaplyTexture;
import com.mousebird.maply.MultiplexTileSource;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.Shader;

public class ImageOverlay implements RadarLayerControl {

    public @NonNull final WeatherLayer weatherType;
    public @NonNull final MaplyTexture texture;
    public @Nullable RadarTileSourceBuilder tileSource;
    public @Nullable QuadImageTileLayer layer;
    /**
     * Holds the last cross-fade flag passed to setFrame; isReady reports it as is.
     */
    public boolean crossFade = false;

    public ImageOverlay(@NonNull WeatherLayer weatherType, @NonNull MaplyTexture texture) {
        this.weatherType = weatherType;
        this.texture = texture;
    }

    public @Override void addLayer(@NonNull GlobeController controller, @NonNull CoordSystem coordSystem) {
        Shader shader = weatherType.createShader(controller, texture);
        tileSource = new RadarTileSourceBuilder(weatherType, controller.getActivity().getCacheDir());
        // The image depth below comes from this source, so each tile carries as many images as the
        // source multiplexes, and setCurrentImage picks among them.
        MultiplexTileSource multiplexTileSource = tileSource.createSource(controller, coordSystem, ForecastApi.decodeKey());

        layer = new QuadImageTileLayer(controller, coordSystem, multiplexTileSource);
        layer.setSimultaneousFetches(8);
        layer.setShaderName(shader.getName());
        layer.setTextureAtlasSize(1024);
        layer.setSingleLevelLoading(false);
        layer.setUseTargetZoomLevel(false);
        // Ordinal 0 gets no pole cover or edge handling but a draw priority of 100, higher than
        // the 0 used for every other type.
        layer.setCoverPoles(weatherType.ordinal() != 0);
        layer.setHandleEdges(weatherType.ordinal() != 0);
        layer.setFlipY(false);
        layer.setImageDepth(multiplexTileSource.getDepth());
        layer.setAnimationWrap(false);
        layer.setDrawPriority(weatherType.ordinal() == 0 ? 100 : 0);
        // -1 as an ARGB int is 0xFFFFFFFF, opaque white, so the layer color leaves tiles untinted.
        layer.setColor(-1);

        controller.addLayer(layer);
    }

    public @Override boolean isReady() {
        return crossFade;
    }

    public @Override void enable() {
        if (layer != null) {
            layer.setEnable(true);
        }
    }

    public @Override @Nullable RadarTileSourceBuilder getSourceBuilder() {
        return tileSource;
    }

    public @Override void removeLayer(@NonNull GlobeController controller) {
        if (layer != null) {
            controller.removeLayer(layer);
            // Clearing the reference makes a second removeLayer, and any later enable or setFrame,
            // a no-op; tileSource is kept for getSourceBuilder.
            layer = null;
        }
    }

    public @Override void setFrame(@NonNull GlobeController controller, float frameIndex, boolean crossFade) {
        this.crossFade = crossFade;
        if (layer != null) {
            layer.setCurrentImage(frameIndex, crossFade);
        }
    }

    public @Override @Nullable QuadImageTileLayer.FrameStatus getFrameStatus() {
        return layer != null ? layer.getFrameStatus() : null;
    }
}
