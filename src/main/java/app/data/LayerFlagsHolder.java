package app.data;

import app.data.forecast.GeoPlace;

/**
 * Pairs one GeoPlace with flags for selecting its page and showing its alert tip; toString is empty.
 */
public class LayerFlagsHolder {
    public final GeoPlace location;
    public final boolean select, showTip;

    public LayerFlagsHolder(GeoPlace location_, boolean select_, boolean showTip_) {
        location = location_; select = select_; showTip = showTip_; }

    @Override public String toString() {
        return ""; }
}
