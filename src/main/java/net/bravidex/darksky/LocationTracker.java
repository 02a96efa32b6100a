/*
 * Supplies the app's location, address text and forecast, from either live fused-location updates
 * or a fixed place picked by the user. connect starts a Google Play services client, but only when
 * fine-location permission is granted. onConnected takes the last known fix and subscribes to
 * updates every 60 seconds. Each update stores the fix and, unless a fixed place is active, starts
 * a reverse-geocoding lookup when the device has moved far enough or no address is known yet.
 * Geocoding and forecast fetching run on the AsyncTask thread pool, and their results reach the
 * optional listener on the main thread. The fixed* fields override the live fix in every getter.
 */
package net.bravidex.darksky;

import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.data.Settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.Locale;

public class LocationTracker implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "LocationTracker";
    /**
     * Milliseconds; the fastest accepted update rate is a third of this, 20000 ms.
     */
    private static final long UPDATE_INTERVAL = 60000;
    /**
     * Metres, compared against Location.distanceTo.
     */
    private static final double DISTANCE_THRESHOLD = 50.0;
    private final static String CURRENT = "Current Location";
    private final static String UNKNOWN = "Unknown Location";
    /**
     * Stays at the CURRENT placeholder until a reverse lookup succeeds. checkLocationChange treats
     * either placeholder as unresolved.
     */
    private String currentAddress = CURRENT;
    private String fixedAddress = UNKNOWN;
    public boolean fixedLocation = false;
    public double fixedLatitude, fixedLongitude;
    public Location currentLocation;
    public String errorString = null;
    private Forecast.ForecastListener listener;
    private Context context;
    /**
     * When true, the client disconnects after the first fix it receives.
     */
    private boolean once;
    private GoogleApiClient googleApiClient;
    public Location lastLocation;
    private Address address;
    private long updateTime;

    LocationTracker(Context context, Forecast.ForecastListener listener) {
        this.context = context;
        this.listener = listener;
        this.once = false;
        googleApiClient = buildApiClient();
    }
    LocationTracker(Context context) {
        this.context = context;
        this.listener = null;
        this.once = false;
        googleApiClient = buildApiClient();
    }
    /**
     * Without the permission this returns silently, and no callback ever follows.
     */
    public void connect() {
        if (checkPermission())
            googleApiClient.connect();
    }
    public void connect(boolean once) {
        this.once = once;
        connect();
    }
    public void disconnect() {
        googleApiClient.disconnect();
    }
    public double getLatitude() {
        if (fixedLocation) return fixedLatitude;
        // Gives 0 when no fix exists yet, so callers should test haveLocation first.
        return (currentLocation != null) ? currentLocation.getLatitude() : 0;

    }
    public double getLongitude() {
        if (fixedLocation) return fixedLongitude;
        return (currentLocation != null) ? currentLocation.getLongitude() : 0;
    }
    public String getAddress() {
        if (fixedLocation) return fixedAddress;
        return currentAddress;
    }
    public boolean haveLocation() {
        return fixedLocation || currentLocation != null;
    }
    public boolean haveError() {
        return errorString != null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Location loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        Log.i(TAG, "connected: " + loc);
        if (loc != null) {
            currentLocation = loc;
            updateTime = System.currentTimeMillis();
            errorString = null;
            // With a cached fix and once set, the tracker disconnects before requesting updates.
            // onConnected never starts an address lookup itself; that waits for onLocationChanged
            // or goToCurrentLocation.
            if (once) {
                disconnect();
                return;
            }
        } else {
            Log.e(TAG, "onConnected: unable to get location");
            currentAddress = UNKNOWN;
            errorString = "Unable to get current location.";
            if (listener != null) listener.onAddressChanged(UNKNOWN);
        }
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(UPDATE_INTERVAL/3);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int reason) {
        Log.w(TAG, "suspended: " + reason);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.w(TAG, "connection failed: " + result);
        // Retries after 61000 ms; connect checks the permission again at that point.
        retryConnect(UPDATE_INTERVAL + 1000);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "current location " + location);
        errorString = null;
        currentLocation = location;
        updateTime = System.currentTimeMillis();
        // The fix is stored before disconnecting, so a single-shot tracker still records it.
        if (once) disconnect();
        // While a fixed place is active, live fixes are kept but do not change the shown address.
        if (!fixedLocation)
            checkLocationChange();
    }

    public String getLocationAddress(boolean townOnly) {
        return getLocationAddress(townOnly, getLatitude(), getLongitude());
    }

    /**
     * Reverse-geocodes a single result synchronously, which is why AddressLookupTask runs it on a
     * background thread. It returns CURRENT when there is no result or the call throws. As a side
     * effect it replaces the address field that getShortAddress reads.
     */
    public String getLocationAddress(boolean townOnly, double latitude, double longitude) {
        String addrString = CURRENT;
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        address = null;
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if ((addresses != null) && (addresses.size() > 0)) {
                address = addresses.get(0);
                addrString = formatAddress(address, townOnly);
            }
        } catch (Exception e) {
            Log.e(TAG, "getLocationAddress " + e.toString());
        }
        return addrString;
    }

    /**
     * Returns the first forward-geocoding match, or null. An empty result list makes get(0) throw
     * inside the try, which also ends in null.
     */
    public Address getAddressLocation(String locationString) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocationName(locationString,1);
            if (addresses != null)
                return addresses.get(0);
        } catch (Exception e) {
            Log.e(TAG, "getAddressLocation: " + e.toString());
        }
        return null;
    }

    /**
     * Formats whatever address the last getLocationAddress call stored, or CURRENT if there is
     * none.
     */
    public String getShortAddress() {
        return formatAddress(address, true);
    }

    private static String formatAddress(Address address, boolean townOnly) {
        String addrString = CURRENT;
        if (address != null) {
            String num = address.getSubThoroughfare();
            String street = address.getThoroughfare();
            String town = address.getLocality();
            String state = address.getAdminArea();
            if (townOnly) {
                addrString = town;
            } else {
                StringBuilder strAddress = new StringBuilder();
                if (num != null) strAddress.append(num).append(" ");
                if (street != null) strAddress.append(street).append(", ");
                if (town != null) strAddress.append(town);
                if ((state != null) && (strAddress.indexOf(",") < 0)) {
                    if (strAddress.length() > 0) strAddress.append(", ");
                    strAddress.append(state);
                }
                if (strAddress.length() > 0)
                    addrString = strAddress.toString();
                else if (address.getMaxAddressLineIndex() > 0)
                    addrString = address.getAddressLine(0);
            }
        }
        return addrString;
    }

    /**
     * Returns at once; GoToAddressTask applies the result later, and ignores it if geocoding
     * fails.
     */
    public void goToAddress(String address) {
        new GoToAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }
    public void goToSavedLocation(SavedLocation loc) {
        fixedLatitude = loc.latitude;
        fixedLongitude = loc.longitude;
        fixedAddress = loc.address;
        fixedLocation = true;
        // The choice is persisted first, then a forecast is requested for the new coordinates.
        Settings.setFixedLocation(loc);
        refreshForecast();
    }
    public void goToCurrentLocation() {
        Settings.setFixedLocation(null);
        fixedLocation = false;
        // Clearing the fixed flag first lets the lookup and the forecast use the live fix.
        checkLocationChange();
        refreshForecast();
    }
    public boolean checkPermission() {
        int status = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        return status == PackageManager.PERMISSION_GRANTED;
    }

    private String coordString() {
        return "[" + getLatitude() + "," + getLongitude() + "]";
    }

    /**
     * Geocodes the typed text off the main thread, then applies it as the fixed place in
     * onPostExecute.
     */
    class GoToAddressTask extends AsyncTask<String, Void, Void> {
        private String addrString;
        private Address address;

        @Override
        protected Void doInBackground(String... params) {
            try {
                addrString = params[0];
                address = getAddressLocation(addrString);
            } catch (Exception e) {
                Log.e(TAG, "GoToAddressTask: " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (address != null) {
                fixedLatitude = address.getLatitude();
                fixedLongitude = address.getLongitude();
                String newAddrString = formatAddress(address, false);
                // If formatting produced only the CURRENT placeholder, the user's own text is kept
                // as the label.
                fixedAddress = newAddrString.equals(CURRENT) ? addrString : newAddrString;
                fixedLocation = true;
                Settings.setFixedLocation(new SavedLocation(fixedAddress, fixedLatitude, fixedLongitude));
                if (listener != null)
                    listener.onAddressChanged(fixedAddress);
                refreshForecast();
            } else {
                Log.i(TAG, "GoToAddress unknown location: " + addrString);
            }
        }
    }

    /**
     * Resolves the live position to a full address and publishes it on the main thread.
     */
    class AddressLookupTask extends AsyncTask<Void, Void, Void> {
        private String addr;

        @Override
        protected Void doInBackground(Void... params) {
            addr = getLocationAddress(false);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (addr != null) {
                currentAddress = addr;
                if (listener != null)
                    listener.onAddressChanged(addr);
            }
        }
    }

    /**
     * Fetches a forecast for the current effective coordinates. On failure forecast stays null,
     * and the listener still receives that null.
     */
    class GetForecastTask extends AsyncTask<Void, Void, Void> {
        private Forecast forecast;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                forecast = new Forecast(getLatitude(), getLongitude(), "current");
            } catch (Exception e) {
                Log.e(TAG, "GetForecastTask: " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (listener != null)
                listener.onForecastChanged(forecast);
        }
    }

    public void refreshForecast() {
        // With no location, no task starts and the listener hears nothing.
        if (haveLocation())
            new GetForecastTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A lookup starts when there is a fix and any one of these holds: no previous lookup point, a
     * move of more than 50 m, or an unresolved placeholder address. lastLocation moves only when a
     * lookup starts, so distance is measured from the last looked-up point. For example, three
     * moves of 30 m trigger a lookup on the second one, at 60 m.
     */
    private void checkLocationChange() {
        if ((currentLocation != null) &&
                ((lastLocation == null) || (currentLocation.distanceTo(lastLocation) > DISTANCE_THRESHOLD) ||
                currentAddress.equals(CURRENT) || (currentAddress.equals(UNKNOWN)))) {
            Log.d(TAG, "current location moved");
            new AddressLookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            lastLocation = currentLocation;
        }
    }

    private GoogleApiClient buildApiClient() {
        return new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * new Handler() binds to the calling thread's looper, so the retry runs on that thread.
     */
    private void retryConnect(long ms) {
        final LocationTracker tracker = this;
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "retrying connection");
                tracker.connect();
            }
        };
        handler.postDelayed(runnable, ms);
    }

    public interface OnLocationChange {
    }
}
