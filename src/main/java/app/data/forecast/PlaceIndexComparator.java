/*
 * Orders places by ascending index, so a place with index -1 comes before one with index 0.
 */
package app.data.forecast;

import java.util.Comparator;

/**
 * Orders places by their list index, lowest first.
 */
public class PlaceIndexComparator implements Comparator<GeoPlace> {
    @Override
    public int compare(GeoPlace lhs, GeoPlace rhs) {
        return Integer.compare(lhs.index, rhs.index);
    }
}
