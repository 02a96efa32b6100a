/*
 * Lazily creates one shared tracker that turns location updates into sticky EventBus
 * LocationReading events. Each change stores the coordinates in AppPrefs. A change flagged as new
 * data also clears the saved locality and cacheInfo before the event goes out.
 */
package net.bravidex.darksky.listeners;

import app.cache.AppPrefs;
import app.cache.LocationHelper;
import app.data.LocationReading;
import app.data.forecast.GeoPlace;
import app.forecast.AppCacheLoader;
import app.tasks.LocationLookupTask;

import android.app.Application;

import org.greenrobot.eventbus.EventBus;

import net.bravidex.common.listeners.ALocationTracker;

public class LocationTracker extends ALocationTracker {
  public static LocationTracker instance;

  /**
   * Not synchronised; the Application passed by the first caller is the one kept.
   */
  public static LocationTracker getInstance(Application application) {
    if (instance == null) {
      instance = new LocationTracker(application);
    }
    return instance;
  }

  public LocationTracker(Application application) {
    super(application);
  }

  @Override
  public LocationLookupTask createCacheTask() {
    // Builds the loader from lastLocation, which must already be set when this is called.
    return new AppCacheLoader(
        application,
        lastLocation.getLatitude(),
        lastLocation.getLongitude(),
        true,
        this
    );
  }

  @Override
  public GeoPlace fetchCachedLocation() {
    return new LocationHelper(application).getSavedLocation();
  }

  @Override
  public void refreshCache() {
    // Re-sends the current location and cacheInfo with the changed flag false; as a sticky event
    // it also reaches subscribers that register later.
    EventBus.getDefault().postSticky(new LocationReading(
        lastLocation,
        cacheInfo,
        false)
    );
  }

  @Override
  public void notifyLocationChanged(boolean dataChanged) {
    AppPrefs.setLastLocation(
        lastLocation.getLatitude(),
        lastLocation.getLongitude()
    );

    // A reading flagged as changed therefore always carries a null cacheInfo.
    if (dataChanged) {
      AppPrefs.putString("last_location_locality", null);
      cacheInfo = null;
    }

    EventBus.getDefault().postSticky(new LocationReading(
        lastLocation,
        cacheInfo,
        dataChanged)
    );
  }
}
