/*
 * An event with one flag that says whether the tab tip should also appear.
 */
package app.data;

/**
 * Asks the forecast tabs to show the current location page; showTip also shows the tab tip.
 */
public class CurrentLocationEvent {
    public final boolean showTip;

    public CurrentLocationEvent(boolean showTip) {
        this.showTip = showTip;
    }
}
