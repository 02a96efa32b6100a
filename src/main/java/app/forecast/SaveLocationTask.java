/*
 * Adds a location, given as latitude and longitude text, to the saved locations list. Text that
 * fails to parse ends the task without saving anything. The name comes from
 * LocationLookupTask.createResult(); when that name is empty, the formatted coordinates are used
 * instead. The new entry's order is one less than the current first entry's index, so an empty
 * list gives order 0.
 */
package app.forecast;

import app.cache.AppPrefs;
import app.data.forecast.GeoPlace;
import app.data.forecast.StringPair;
import app.tasks.LocationLookupTask;

import android.app.Application;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

public class SaveLocationTask extends AsyncTask<Void, Void, Void> {
    public final Application application;
    public final String latitudeText, longitudeText;

    public SaveLocationTask(Application application, String latitudeText, String longitudeText) {
        this.application = application;
        this.latitudeText = latitudeText;
        this.longitudeText = longitudeText;
    }

    public Void doInBackground(Void... params) {
        double latitude, longitude;

        try {
            latitude = Double.valueOf(latitudeText);
            longitude = Double.valueOf(longitudeText);
        } catch (NumberFormatException ignored) {
            return null;
        }


        StringPair result = LocationLookupTask.createResult();

        // Preferences are initialised here because the saved list is read right below.
        AppPrefs.initPrefs(application);
        ArrayList<GeoPlace> savedLocations = AppPrefs.getSavedLocations();
        int order = 0;

        // Place the new location before the first saved one
        if (savedLocations.size() > 0) {
            GeoPlace firstLocation = savedLocations.get(0);
            // For example, a first saved entry with index 0 gives the new location order -1.
            order = firstLocation.index - 1;
        }

        // Latitude 48.85661 and longitude 2.35222 give "48.857, 2.352", though the default locale
        // may use a different decimal separator.
        String name = TextUtils.isEmpty(result.first) ? String.format(Locale.getDefault(), "%.3f, %.3f", latitude, longitude) : result.first;

        GeoPlace newLocation = new GeoPlace(name, latitude, longitude, order);
        AppPrefs.addSavedLocation(newLocation);
        return null;
    }
}
