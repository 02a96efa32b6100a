/*
 * Tracks whether fine and background location permissions are granted and asks the user for
 * whichever set is missing. refreshStatus caches the grant state in two public flags that
 * hasRequiredPermissions and requestPermissions then read, so callers should refresh after the
 * user answers a request.
 */
package app.data.forecast;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

public final class LocationPermissions {
    public boolean hasFineLocation, hasBackgroundLocation;
    public final boolean isQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    public LocationPermissions(Context context) {
        refreshStatus(context);
    }

    public final void refreshStatus(Context context) {
        hasFineLocation = ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Before Android Q there is no separate background grant, so the background flag mirrors
        // the fine one.
        hasBackgroundLocation = isQOrLater ? ContextCompat.checkSelfPermission(context, ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED : hasFineLocation;
    }

    public final boolean hasRequiredPermissions(boolean backgroundToo) {
        // Background access only matters on Q or later; e.g. backgroundToo true below Q reduces to
        // hasFineLocation.
        return hasFineLocation && (!backgroundToo || !isQOrLater || hasBackgroundLocation);
    }

    public final boolean hasLocation() {
        return hasRequiredPermissions(false);
    }

    /**
     * Request codes already sent; each code is requested at most once per instance, so later calls
     * do not repeat a request that was denied.
     */
    public Set<Integer> requestedCodes = new HashSet<>();

    public final void requestPermissions(Activity activity, boolean backgroundToo) {
        if (!hasRequiredPermissions(backgroundToo)) {
            if (backgroundToo && isQOrLater) {
                if (!requestedCodes.contains(3334)) {
                    requestedCodes.add(3334);
                    ActivityCompat.requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION}, 3334);
                }
            } else if (!requestedCodes.contains(3333)) {
                requestedCodes.add(3333);
                ActivityCompat.requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION}, 3333);
            }
        }
    }

    public String toString() {
        return "";
    }
}
