package app.data;

import app.data.forecast.GeoPlace;

/**
 * Wraps one GeoPlace; toString always returns an empty string.
 */
public class LayerHolder {
    public final GeoPlace layer;

    public LayerHolder(GeoPlace layer_) {
        layer = layer_; }

    @Override public String toString() {
        return ""; }
}
