/*
 * Sorts places newest first by timestamp. Example: timestamps 200 and 100 give -1, so the later
 * place comes first. A null on either side, or equal timestamps, gives 0.
 */
package app.forecast.sort;

import app.data.forecast.GeoPlace;

import java.util.Comparator;

public class DescendingTimeComparator implements Comparator<GeoPlace> {

    @Override
    public int compare(GeoPlace lhs, GeoPlace rhs) {
        int result = 0;
        if (lhs != null && rhs != null) {
            long lhsTime = lhs.timestamp;
            long rhsTime = rhs.timestamp;
            if (lhsTime != rhsTime) {
                result = lhsTime > rhsTime ? -1 : 1;
            }
        }
        return result;
    }
}
