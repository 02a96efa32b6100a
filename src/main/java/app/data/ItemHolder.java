/*
 * Holds one WidgetConfig in a non-final field, so it can be replaced after construction; toString
 * returns an empty string.
 */
package app.data;

import app.forecast.model.WidgetConfig;

public class ItemHolder {
    public WidgetConfig entry;

    public ItemHolder(WidgetConfig entry_) {
        entry = entry_; }

    @Override public String toString() {
        return ""; }
}
