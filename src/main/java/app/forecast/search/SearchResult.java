/*
 * Builds a place search result from a GeoJSON-style feature object, taking the coordinates from
 * geometry and the label and layer from properties. Equality and hashing use only the label. Two
 * results with the same label but different coordinates therefore count as the same entry in sets
 * and maps.
 */
package app.forecast.search;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchResult {
    public final String label;
    public final String layer;
    public final double latitude;
    public final double longitude;

    public SearchResult(JSONObject json) throws JSONException {
        JSONArray coordinates = json.getJSONObject("geometry").getJSONArray("coordinates");
        // GeoJSON stores positions as longitude first, so index 0 is longitude and index 1 is
        // latitude.
        longitude = coordinates.getDouble(0);
        latitude = coordinates.getDouble(1);
        JSONObject properties = json.getJSONObject("properties");
        // optString returns an empty string rather than null when the key is missing, which keeps
        // hashCode safe.
        label = properties.optString("label");
        layer = properties.optString("layer");
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SearchResult && Intrinsics.areEqual(((SearchResult) obj).label, label);
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }

    @Override
    public String toString() {
        return "";
    }
}
