/*
 * Holds one final GeoPlace reference set by the constructor; toString returns an empty string.
 */
package app.data;

import app.data.forecast.GeoPlace;

public class LayerHolder {
    public final GeoPlace location;

    public LayerHolder(GeoPlace location_) {
        location = location_; }

    @Override public String toString() {
        return ""; }
}
