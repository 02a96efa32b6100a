package app.data;

/**
 * Holder for an enabled flag and, for the forecast tab, a prompt text.
 */
public class FlagHolder {
    public final boolean enabled;
    public String text;

    public FlagHolder(boolean enabled_) {
        enabled = enabled_; }
}
