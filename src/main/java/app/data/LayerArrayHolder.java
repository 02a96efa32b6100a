/*
 * Stores a final reference to the GeoPlace array that is passed to the constructor.
 */
package app.data;

import app.data.forecast.GeoPlace;

public class LayerArrayHolder {
    public final GeoPlace[] layers;

    public LayerArrayHolder(GeoPlace[] layers_) {
        layers = layers_; }
}
