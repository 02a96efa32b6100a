/*
 * Orders widget configs by ascending widgetType, and equal types compare as 0. Example: types 2
 * and 5 give -1, so type 2 comes first.
 */
package app.forecast.sort;

import app.forecast.model.WidgetConfig;

import java.util.Comparator;
import java.util.Objects;

public class ByTypeComparator implements Comparator<WidgetConfig> {
    @Override
    public int compare(WidgetConfig o1, WidgetConfig o2) {
        if (Objects.equals(o1.widgetType, o2.widgetType)) return 0;
        return o1.widgetType < o2.widgetType ? -1 : 1;
    }
}
