package app.data;

import app.data.forecast.GeoPlace;

/**
 * Pairs one GeoPlace with flags for showing labels and legend; toString is empty.
 */
public class LayerFlagsHolder {
    public final GeoPlace layer;
    public final boolean showLabels, showLegend;

    public LayerFlagsHolder(GeoPlace layer_, boolean showLabels_, boolean showLegend_) {
        layer = layer_; showLabels = showLabels_; showLegend = showLegend_; }

    @Override public String toString() {
        return ""; }
}
