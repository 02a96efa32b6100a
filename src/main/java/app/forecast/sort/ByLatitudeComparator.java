/*
 * Orders widget configs by ascending latitude. Two widgets whose locations GeoPlace.isSameAs
 * treats as the same place compare as equal, whatever their latitudes.
 */
package app.forecast.sort;

import app.forecast.model.WidgetConfig;
import app.data.forecast.GeoPlace;

import java.util.Comparator;

public class ByLatitudeComparator implements Comparator<WidgetConfig> {
    @Override
    public int compare(WidgetConfig o1, WidgetConfig o2) {
        if (GeoPlace.isSameAs(o1.toLocation(), o2.toLocation())) return 0;
        return o1.latitude > o2.latitude ? 1 : -1;
    }
}
