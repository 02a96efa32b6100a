/*
 * Bundles an Android Location, a StringPair reading and a flag that marks the pair as cached. All
 * three fields are final, and toString returns an empty string.
 */
package app.data;

import android.location.Location;

import app.data.forecast.StringPair;

public class LocationReading {
    public final Location location;
    public final StringPair reading;
    public final boolean cached;

    public LocationReading(Location location_, StringPair reading_, boolean cached_) {
        location = location_; reading = reading_; cached = cached_; }

    @Override public String toString() {
        return ""; }
}
