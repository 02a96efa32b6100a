package app.data;

import app.data.forecast.GeoPlace;

/**
 * Pairs one GeoPlace with flags for selecting its page and showing its alert tip; toString is empty.
 */
public class LayerFlagsHolder {
    public final GeoPlace location;
    public final boolean select, showTip;

    public LayerFlagsHolder(GeoPlace layer_, boolean showLabels_, boolean showLegend_) {
        location = layer_; select = showLabels_; showTip = showLegend_; }

    @Override public String toString() {
        return ""; }
}
