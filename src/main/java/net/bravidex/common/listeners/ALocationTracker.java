package net.bravidex.common.listeners;

import app.data.forecast.GeoPlace;
import app.data.forecast.LocationPermissions;
import app.data.forecast.StringPair;
import app.tasks.LocationLookupTask;
import app.util.DurationFormatter;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.util.AppResources;

public abstract class ALocationTracker extends LocationCallback
        implements OnCompleteListener<Location>, LifecycleObserver,
        LocationLookupTask.ResultCallback {

    public final Application application;

    // Fused location provider client, created in create()
    public FusedLocationProviderClient locationClient;
    public LocationRequest locationRequest;

    // this holds the last known location, from the provider or from the
    // cached place
    public Location lastLocation;
    public boolean connected = false;
    public boolean available = true;
    public StringPair cacheInfo;
    public LocationLookupTask cacheTask;

    public ALocationTracker(Application app) {
        this.application = app;
    }

    public abstract GeoPlace fetchCachedLocation();

    // is called on every new location, with whether it moved away from the
    // last one
    public abstract void notifyLocationChanged(boolean changed);

    @Override
    public void onLocationAvailability(LocationAvailability avail) {
        // A null availability report counts as unavailable.
        available = avail != null && avail.isLocationAvailable();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    @SuppressLint({"MissingPermission"})
    public void connect() {
        if (application == null) {
            return;
        }
        LocationPermissions lp = new LocationPermissions(application);
        boolean enabled = isLocationEnabled(application);
        if (enabled && lp.hasRequiredPermissions(false)) {
            connected = true;
            // The cached place seeds lastLocation only when nothing is known yet; a provider
            // location is never overwritten.
            if (lastLocation == null) {
                // start from the cached place until the provider reports
                GeoPlace cache = fetchCachedLocation();
                // The first element is left null, so the next reported location starts a lookup
                // even if it has not moved.
                cacheInfo = new StringPair(null, cache.name);
                if (AppResources.hasCoordinates(cache.latitude, cache.longitude)) {
                    lastLocation = new Location("ds_cache");
                    lastLocation.setLatitude(cache.latitude);
                    lastLocation.setLongitude(cache.longitude);
                }
            }
            // Updates are registered only in onComplete, after this initial result arrives.
            locationClient.getLastLocation().addOnCompleteListener(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        // Must run before connect, since connect uses locationClient without a null check.
        locationClient = LocationServices.getFusedLocationProviderClient(application);
    }

    public Location getLocation() {
        return lastLocation;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void disconnect() {
        // Clearing this first makes callbacks still in flight return early from onComplete and
        // onLocationResult.
        connected = false;
        if (locationClient != null) {
            locationClient.removeLocationUpdates(this);
        }
    }

    public boolean isTracking() {
        return connected && application != null && locationClient != null;
    }

    public boolean isAvailable() {
        return available;
    }

    @Override
    @SuppressLint({"MissingPermission"})
    public void onComplete(Task<Location> task) {
        if (task.isSuccessful()) {
            updateLocation(task.getResult());
        } else {
            // no Play services (e.g. under Robolectric): the platform's last known fix
            updateLocation(((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
        }
        // The initial result is applied even when tracking has stopped, but updates are registered
        // only while connected.
        if (!isTracking()) {
            return;
        }
        LocationPermissions lp = new LocationPermissions(application);
        boolean enabled = isLocationEnabled(application);
        if (!enabled || !lp.hasRequiredPermissions(false)) {
            return;
        }
        /*
         * Register for location updates: frequent high-accuracy ones while the
         * last location is stale, balanced-power ones otherwise.
         */
        locationRequest = new LocationRequest();
        // Stale means no location, older than 12 hours, or accuracy of 200 metres or worse.
        if (isLocationStale(lastLocation, 200.0f)) {
            // Values are in milliseconds: 5000 is 5 seconds.
            locationRequest.setInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            // 60,000 ms and 20,000 ms, the same settings used after a high-accuracy fix.
            locationRequest.setInterval(1000 * 60);
            locationRequest.setFastestInterval(1000 * 20);
            locationRequest
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        locationClient.requestLocationUpdates(locationRequest, this, null);
    }

    @Override
    @SuppressLint({"MissingPermission"})
    public void onLocationResult(LocationResult result) {
        super.onLocationResult(result);
        updateLocation(result.getLastLocation());
        if (!isTracking()) {
            return;
        }
        // After the switch the request is balanced-power, so later results stop here and the
        // request is not replaced again.
        if (locationRequest == null
                || locationRequest.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY) {
            // only a high-accuracy request gets replaced
            return;
        }
        // a high-accuracy fix arrived: switch over to balanced-power updates
        locationRequest = null;
        // The old request is removed before the new one is added, so only one stays registered.
        locationClient.removeLocationUpdates(this);
        LocationPermissions lp = new LocationPermissions(application);
        boolean enabled = isLocationEnabled(application);
        if (!enabled || !lp.hasRequiredPermissions(false)) {
            return;
        }
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000 * 60);
        locationRequest.setFastestInterval(1000 * 20);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationClient.requestLocationUpdates(locationRequest, this, null);
    }

    /*
     * Called when we receive results from the Async caching task.
     */
    @Override
    public void onResult(final StringPair info) {
        cacheInfo = info;
        refreshCache();
    }

    public StringPair getCacheInfo() {
        return cacheInfo;
    }

    /*
     * Based on the new location and the cache info, decide whether to start a
     * new cache task. Called for every location the provider reports.
     */
    public final void updateLocation(final Location newLocation) {
        if (newLocation == null) {
            return;
        }
        boolean changed = false;
        // The first location always counts as changed; after that, a move of more than 50 metres
        // does.
        if (lastLocation == null
                || newLocation.distanceTo(lastLocation) > 50.0) {
            changed = true;
        }
        // This is assigned before notifyLocationChanged, so subclasses reading getLocation see the
        // new fix.
        lastLocation = newLocation;
        /*
         * This is the spot where we return early if (1) We're not that far from
         * the last location AND (2) We already have cache info
         */
        notifyLocationChanged(changed);
        // A lookup is skipped only when the location has not moved and the cache info already has
        // a non-empty first value.
        if (!changed
                && (cacheInfo != null && !TextUtils.isEmpty(cacheInfo.first))) {
            return;
        }
        // Any unfinished lookup is cancelled, so at most one lookup from this tracker is still
        // running when a new one starts.
        if (cacheTask != null
                && cacheTask.getStatus() != AsyncTask.Status.FINISHED) {
            cacheTask.cancel(true);
        }
        cacheTask = createCacheTask();
        cacheTask.execute();
    }

    /*
     * Creates the task that looks up the cache info for the current location;
     * its result comes back through onResult.
     */
    public abstract LocationLookupTask createCacheTask();

    public abstract void refreshCache();

    /*
     * Used by subclasses to do their location updates
     */
    public static boolean isLocationStale(Location location,
                                          float maxAccuracy) {
        if (null == location) {
            return true;
        }
        // Elapsed realtime is used so that changes to the wall clock do not affect the computed
        // age.
        long t = location.getElapsedRealtimeNanos();
        long age = SystemClock.elapsedRealtimeNanos() - t;
        Object[] args;
        boolean stale = false;
        // older than 12 hours
        if (age > 12 * 60 * 60 * 1000L * 1000L * 1000L) {
            args = new Object[]{
                    DurationFormatter.formatNanos(t),
                    DurationFormatter.formatNanos(age),
            };
            stale = true;
        } else if (location.getAccuracy() >= maxAccuracy) {
            stale = true;
        }
        if (!stale) {
            args = new Object[]{
                    DurationFormatter.formatNanos(t),
                    DurationFormatter
                            .formatNanos(age), location.getAccuracy(),
            };
        }
        return stale;
    }

    // use the newer way in Android 9 to check
    private static boolean isLocationEnabled(Context context) {
        // For Android 9.0 (28+), the new API became available, see if LocationManager
        if (Build.VERSION.SDK_INT >= 28) {
            // A missing or unexpected service falls through to the settings check below.
            Object service = context.getSystemService(Context.LOCATION_SERVICE);
            LocationManager lm = service instanceof LocationManager
                    ? (LocationManager) service : null;
            if (lm != null) {
                return lm.isLocationEnabled();
            }
        }
        try {
            // A location mode of 0 means off; a missing setting defaults to 0, and any exception
            // also counts as disabled.
            return Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, 0) !=
                    0;
        } catch (Exception e) {
            return false;
        }
    }

}
