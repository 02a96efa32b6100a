/*
 * Cancel check for the widget loader that never reports a cancel. One instance is shared for the
 * whole process, so every load it watches runs to completion.
 */
package app.jobs;

import app.forecast.widget.WidgetForecastLoader;

/**
 * Owner of the widget loader run by PeriodicWidgetJobService; held for the process, so the loader runs to the end.
 */
public final class PeriodicWidgetCancelCheck implements WidgetForecastLoader.CancelCheck {
    public static final PeriodicWidgetCancelCheck instance = new PeriodicWidgetCancelCheck();

    @Override
    public boolean isCancelled() {
        return false;
    }
}
