/*
 * Holds a place and converts it to and from a semicolon-separated cache string, which also serves
 * as its parcel form, so a place written and read back keeps every field, type included. The
 * static helpers classify places: null or 0,0 counts as the current location, and NaN coordinates
 * mark the placeholder. Comparisons go by coordinates, with or without the name. Equality ignores
 * index, timestamp and type.
 */
package app.data.forecast;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A place: name, coordinates, list order (index), time added and list section. The place at 0,0
 * stands for the current location; the placeholder (NaN coordinates) for "no place yet".
 * Cache string: type;index;timestamp;latitude;longitude[;name] (no name part when name is null).
 */
public class GeoPlace implements Parcelable {
    public enum LocationType { SAVED_LOCATION, RECENT_SEARCH_LOCATION, INTERESTING_STORM_LOCATION }

    public String name;
    public double latitude, longitude;
    public long timestamp;
    /**
     * The sort key used by PlaceIndexComparator; lower values list first.
     */
    public int index;
    /**
     * Null for a place built from coordinates, unless a caller sets it afterwards, as
     * StormFetchTask does for storms.
     */
    public LocationType type;

    public GeoPlace(String name, double latitude, double longitude, int index) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.index = index;
        // Creation time in epoch milliseconds. The cache-string constructor replaces it with the
        // stored value.
        this.timestamp = System.currentTimeMillis();
    }

    public GeoPlace(String name, double latitude, double longitude) {
        this(name, latitude, longitude, 0);
    }

    public GeoPlace(String cache) {
        // The limit of 6 keeps any semicolons inside the name in the last part. For example,
        // ";0;5;1.5;2.5" gives a null type, index 0, timestamp 5, latitude 1.5, longitude 2.5 and
        // a null name. A string with fewer than five parts throws ArrayIndexOutOfBoundsException.
        String[] p = cache.split(";", 6);
        // An empty first part means no type. An unknown type name throws IllegalArgumentException
        // from valueOf.
        type = p[0].isEmpty() ? null : LocationType.valueOf(p[0]);
        index = Integer.parseInt(p[1]);
        timestamp = Long.parseLong(p[2]);
        latitude = Double.parseDouble(p[3]);
        longitude = Double.parseDouble(p[4]);
        name = p.length > 5 ? p[5] : null;
    }

    public String toCacheString() {
        return (type == null ? "" : type.name()) + ";" + index + ";" + timestamp + ";" + latitude + ";" + longitude
                + (name == null ? "" : ";" + name);
    }

    public static GeoPlace empty() {
        return new GeoPlace(null, 0, 0);
    }

    /**
     * Identical to empty(): the current location is marked only by 0,0 coordinates, so a place at
     * exactly 0,0 is also treated as current.
     */
    public static GeoPlace currentLocation() {
        return empty();
    }

    public static GeoPlace placeholder() {
        return new GeoPlace(null, Double.NaN, Double.NaN);
    }

    /** Null or the current-location place. */
    public static boolean isEmpty(GeoPlace p) {
        // A NaN placeholder is never empty, because NaN compares unequal to 0.
        return p == null || (p.latitude == 0 && p.longitude == 0);
    }

    public static boolean isCurrentLocation(GeoPlace p) {
        return isEmpty(p);
    }

    public static boolean isValid(GeoPlace p) {
        // Coordinates of 0,0 pass this check, so the current-location place counts as valid.
        return p != null && !Double.isNaN(p.latitude) && !Double.isNaN(p.longitude);
    }

    public static boolean isSame(GeoPlace a, GeoPlace b) {
        // Objects.equals handles nulls: two nulls are the same. Otherwise the name and coordinates
        // must match.
        return Objects.equals(a, b);
    }

    /** Same coordinates. */
    public static boolean isSameAs(GeoPlace a, GeoPlace b) {
        // Double.compare treats NaN as equal to NaN, so two placeholders match. It also treats 0.0
        // and -0.0 as different.
        return a != null && b != null && Double.compare(a.latitude, b.latitude) == 0 && Double.compare(a.longitude, b.longitude) == 0;
    }

    /** Same coordinates, null counting as the current location. */
    public static boolean isSamePlace(GeoPlace a, GeoPlace b) {
        // For example, null against a place at 0,0 gives true, and null against 1.5,2.5 gives
        // false.
        return isEmpty(a) ? isEmpty(b) : isSameAs(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoPlace)) return false;
        GeoPlace g = (GeoPlace) o;
        return isSameAs(this, g) && Objects.equals(name, g.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal places give equal hashes.
        return Objects.hash(name, latitude, longitude);
    }

    @Override
    public String toString() {
        return toCacheString();
    }

    private GeoPlace(Parcel in) {
        this(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries only the cache string, and the Parcel constructor parses it back.
        dest.writeString(toCacheString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GeoPlace> CREATOR = new Creator<GeoPlace>() {
        public GeoPlace createFromParcel(Parcel in) {
            return new GeoPlace(in);
        }

        public GeoPlace[] newArray(int size) {
            return new GeoPlace[size];
        }
    };
}
