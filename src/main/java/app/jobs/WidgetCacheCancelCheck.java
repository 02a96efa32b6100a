/*
 * Cancel check that always answers false, so any widget load using this shared instance is never
 * stopped part way.
 */
package app.jobs;

import app.forecast.widget.WidgetForecastLoader;

/**
 * Owner of the widget loader run by WidgetUpdateFromCacheService; held for the process, so the loader runs to the end.
 */
public final class WidgetCacheCancelCheck implements WidgetForecastLoader.CancelCheck {
    public static final WidgetCacheCancelCheck instance = new WidgetCacheCancelCheck();

    @Override
    public boolean isCancelled() {
        return false;
    }
}
