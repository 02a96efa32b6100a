/*
 * Wraps a single boolean flag that is fixed once at construction.
 */
package app.data;

public final class BooleanHolder {
    public final boolean enabled;

    public BooleanHolder(boolean enabled_) {
        enabled = enabled_; }
}
