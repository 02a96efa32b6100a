/*
 * Holds one NotificationRule that is fixed at construction; toString returns an empty string
 * instead of describing the rule.
 */
package app.data;

import app.cache.NotificationRule;

public class ItemHolderB {
    public final NotificationRule item;

    public ItemHolderB(NotificationRule item_) {
        item = item_; }

    @Override public String toString() {
        return ""; }
}
