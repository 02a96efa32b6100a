/*
 * Holds one saved location row: a key, a JSON payload, coordinates and a creation time. keyOf
 * builds keys in the same "lat,lon" form that the four-argument constructor uses. The fixed "CL"
 * key covers both order 0 and an empty place.
 */
package app.forecast.model;

import app.data.forecast.GeoPlace;

import app.util.AppResources;

public class LocationEntry {
    public String key;
    public String json;
    public Double latitude;
    public Double longitude;
    public Long timestamp;

    public LocationEntry(String key, String json, Double latitude, Double longitude, Long timestamp) {
        this.key = key;
        this.json = json;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }

    /**
     * Stamps the current time. The key is built from the coordinates after AppResources has
     * rounded them.
     */
    public LocationEntry(String json, Double latitude, Double longitude, int order) {
        this.json = json;
        this.latitude = AppResources.roundCoordinate(latitude);
        this.longitude = AppResources.roundCoordinate(longitude);
        this.timestamp = System.currentTimeMillis();
        this.key = order == 0 ? "CL" : LocationEntry.this.latitude + "," + LocationEntry.this.longitude;
    }

    public static String keyOf(GeoPlace location) {
        if (GeoPlace.isEmpty(location)) {
            return "CL";
        }
        // Rounds each coordinate to four decimals. For example, 40.712776 becomes 407127.76,
        // rounds to 407128, and ends as 40.7128.
        return Math.round(location.latitude * 10000.0) / 10000.0 + "," +
                Math.round(location.longitude * 10000.0) / 10000.0;
    }

    @Override
    public String toString() {
        return "";
    }
}
