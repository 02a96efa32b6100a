/*
 * Holds a NotificationRule list in a non-final field, so the list reference can be swapped later;
 * toString returns an empty string.
 */
package app.data;

import app.cache.NotificationRule;

import java.util.List;

public class PointListHolder {
    public List<NotificationRule> items;

    public PointListHolder(List<NotificationRule> items_) {
        items = items_; }

    @Override public String toString() {
        return ""; }
}
