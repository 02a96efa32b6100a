/*
 * Refreshes the sticky weather notification in the background. If preferences hold no notification
 * location and LocationHelper has no last location, it shows the notification with only the
 * "unable to get location" message. Otherwise it fetches a forecast for the stored location, or
 * else for the helper's saved current location, and shows it with the location's name. The "unable
 * to get forecast" message id goes along as the fallback text.
 */
package app.forecast;

import app.cache.AppPrefs;
import app.cache.LocationHelper;
import app.data.forecast.GeoPlace;
import app.data.forecast.WeatherForecast;
import app.notify.WeatherNotifier;

import android.app.Application;
import android.os.AsyncTask;

import app.util.AppResources;

import net.bravidex.darksky.R;

public class LocationForecastTask extends AsyncTask<Void, Void, Void> {
    public final LocationHelper locationHelper;
    public final Application application;
    public final String forecastSource;

    public LocationForecastTask(Application application, String forecastSource) {
        this.application = application;
        this.locationHelper = new LocationHelper(application);
        this.forecastSource = forecastSource;
    }

    public Void doInBackground(Void... params) {
        GeoPlace location = AppPrefs.getNotificationLocation();
        boolean unknownLocation = GeoPlace.isEmpty(location);

        if (unknownLocation && !locationHelper.hasLastLocation) {
            WeatherNotifier.showStickyNotification(application, null, null, R.string.unable_to_get_location);
        } else {
            // 1 tells the fetch that the coordinates are a stored notification location, and 0
            // that they are the current location.
            int locationType = 1;

            // Without a stored location, fall back to the current one
            if (unknownLocation) {
                locationType = 0;
                location = locationHelper.getSavedLocation();
            }

            // Any exception from the fetch or from showing the notification is swallowed, so a
            // failed fetch produces no notification update at all.
            try {
                WeatherForecast forecast = AppResources.fetchForecast(application, location.latitude, location.longitude, forecastSource, locationType);
                WeatherNotifier.showStickyNotification(application, forecast, location.name, R.string.unable_to_get_forecast);
            } catch (Exception ignored) {
            }
        }

        return null;
    }
}
