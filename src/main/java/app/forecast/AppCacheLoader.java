/*
 * Reverse-geocodes the task's coordinates with the platform Geocoder in the device locale, using
 * only the first match, and fills the two strings of the result pair. When saveLocality is set, it
 * also stores the locality in preferences under last_location_locality.
 */
package app.forecast;

import app.cache.AppPrefs;
import app.data.forecast.StringPair;
import app.tasks.LocationLookupTask;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

/**
 * Looks up the name of the place at the coordinates with the platform geocoder: first is the
 * place's name with its region, second its locality. Both stay null when nothing is found.
 */
public class AppCacheLoader extends LocationLookupTask {
    public AppCacheLoader(Application application, double latitude, double longitude, boolean saveLocality, ResultCallback callback) {
        super(application, latitude, longitude, saveLocality, callback);
    }

    @Override
    public StringPair doInBackground(Void... args) {
        StringPair result = createResult();
        try {
            // Any exception from the lookup leaves the result as createResult made it.
            List<Address> found = new Geocoder(application, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (found != null && !found.isEmpty()) {
                Address a = found.get(0);
                // Falls back from the locality to the sub-admin area, then to the admin area.
                result.second = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea() != null ? a.getSubAdminArea() : a.getAdminArea();
                String region = a.getAdminArea();
                // For example, locality Springfield and admin area Illinois give first
                // "Springfield, Illinois" and second "Springfield". When the admin area is missing
                // or equals the name, first is the name alone.
                result.first = result.second == null || region == null || region.equals(result.second) ? result.second : result.second + ", " + region;
            }
        } catch (Exception ignored) {
        }
        // Runs even when nothing was found, in which case it passes null to putString.
        if (saveLocality) {
            AppPrefs.putString("last_location_locality", result.second);
        }
        return result;
    }
}
