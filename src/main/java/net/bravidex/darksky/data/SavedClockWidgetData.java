/*
 * Holds an already-encoded string; encode returns exactly what was passed in, with no parsing.
 */
package net.bravidex.darksky.data;

/** A clock widget's saved data, kept in its encoded form. */
public class SavedClockWidgetData {
    private final String data;

    public SavedClockWidgetData(String data) {
        this.data = data;
    }

    public String encode() {
        return data;
    }
}
