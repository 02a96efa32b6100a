package app.data;

/**
 * Immutable holder for a single enabled flag.
 */
public class FlagHolder {
    public final boolean enabled;

    public FlagHolder(boolean enabled_) {
        enabled = enabled_; }
}
