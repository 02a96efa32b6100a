/*
 * AsyncTask that fetches a forecast through AppResources.fetchForecast off the main thread. It
 * delivers the forecast on the main thread to a weakly held listener.
 */
package app.forecast;

import app.data.forecast.WeatherForecast;
import app.util.AppResources;

import android.app.Application;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Loads the forecast for a place at a time off the main thread and hands it (null on failure) to a
 * weakly held listener.
 */
public class ForecastLoadTask extends AsyncTask<Void, Void, WeatherForecast> {
    public interface ForecastLoadListener {
        void onForecastLoaded(WeatherForecast forecast);
    }

    public final Application context;
    /**
     * Held weakly so a pending load does not keep a closed screen's listener alive. If the
     * listener has been collected, the result is dropped.
     */
    public final WeakReference<ForecastLoadListener> listener;
    public final int locationType;
    public final double latitude, longitude;
    public final long time;
    public final boolean cached;
    public final String agent;

    public ForecastLoadTask(Application context, ForecastLoadListener listener, int locationType, double latitude, double longitude, long time, boolean cached, String agent) {
        this.context = context;
        this.listener = new WeakReference<>(listener);
        this.locationType = locationType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.cached = cached;
        this.agent = agent;
    }

    @Override
    public WeatherForecast doInBackground(Void... params) {
        // The argument order differs from this constructor's: cached, agent and locationType come
        // last.
        return AppResources.fetchForecast(context, latitude, longitude, time, cached, agent, locationType);
    }

    @Override
    public void onPostExecute(WeatherForecast forecast) {
        ForecastLoadListener l = listener.get();
        // onPostExecute runs on the main thread, so the listener may update views.
        if (l != null) l.onForecastLoaded(forecast);
    }
}
