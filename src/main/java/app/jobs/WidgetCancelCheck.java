/*
 * Process-wide cancel check whose answer is always false, so the widget loads it guards are never
 * cut short.
 */
package app.jobs;

import app.forecast.widget.WidgetForecastLoader;

/**
 * Owner of the widget loader run by WidgetJobService; held for the process, so the loader runs to the end.
 */
public final class WidgetCancelCheck implements WidgetForecastLoader.CancelCheck {
    public static final WidgetCancelCheck instance = new WidgetCancelCheck();

    @Override
    public boolean isCancelled() {
        return false;
    }
}
