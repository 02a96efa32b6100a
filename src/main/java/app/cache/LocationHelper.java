/*
 * Loads the last stored coordinates, written by AppPrefs.setLastLocation, at construction, after
 * making sure the preferences are open. hasLastLocation records whether
 * AppResources.hasCoordinates accepts them. The locality and a GeoPlace built from it are computed
 * lazily, at most once per instance, on first access. getErrorMessage picks a string resource id
 * that explains a failed forecast or location lookup.
 */
package app.cache;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import net.bravidex.darksky.R;

import app.util.AppResources;

import app.data.forecast.GeoPlace;
import app.data.forecast.LocationPermissions;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

@SuppressWarnings("WeakerAccess")
public final class LocationHelper {
    public final boolean hasLastLocation;
    public final Pair<Double, Double> lastLocation;

    /**
     * Reads the preference only on first getAddress call, so a later change to the stored locality
     * is not seen by this instance.
     */
    public final Lazy address = LazyKt.lazy(LocalityProvider.INSTANCE);
    /**
     * First access also forces address, since the supplier calls getAddress.
     */
    public final Lazy savedLocation = LazyKt.lazy(new SavedLocationSupplier());

    public static final KProperty[] properties = {
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(LocationHelper.class), "address", "getAddress()Ljava/lang/String;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(LocationHelper.class), "savedLocation", "getSavedLocation()Lnet/bravidex/common/data/SavedLocation;"))
    };

    public LocationHelper(Context context) {
        // Must come first, because the lines below read AppPrefs.prefs directly.
        AppPrefs.initPrefs(context);

        // Absent keys read as 0f, and the floats are widened to double.
        lastLocation = new Pair<>(
                (double) AppPrefs.prefs.getFloat("last_latitude", 0f),
                (double) AppPrefs.prefs.getFloat("last_longitude", 0f)
                );

        hasLastLocation = AppResources.hasCoordinates(lastLocation.getFirst(), lastLocation.getSecond());
    }

    /**
     * Picks one message in a fixed order: stored coordinates first (the forecast is what failed),
     * then location turned off, then missing permissions, then the generic message.
     */
    public final int getErrorMessage(Context context) {
        LocationPermissions permissions = new LocationPermissions(context);

        boolean isLocationDisabled;

        // Below API 28, the LOCATION_MODE secure setting decides, and any exception counts as
        // location disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                isLocationDisabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) == Settings.Secure.LOCATION_MODE_OFF;
            } catch( Exception ex ) {
                isLocationDisabled = true;
            }
        } else {
            Object systemService = context.getSystemService(Context.LOCATION_SERVICE);
            LocationManager locationManager = (LocationManager)(systemService instanceof LocationManager ? systemService : null);
            if (locationManager != null) {
                // LocationManager.isLocationEnabled exists from API 28; without a LocationManager,
                // the secure setting is read as in the older branch.
                isLocationDisabled = !locationManager.isLocationEnabled();
            } else {
                try {
                    isLocationDisabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) == Settings.Secure.LOCATION_MODE_OFF;
                } catch( Exception ex ) {
                    isLocationDisabled = true;
                }
            }
        }

        // Example trace: no stored coordinates, location on and permissions missing give
        // unable_to_get_location_denied. With stored coordinates, the other checks do not affect
        // the result.
        return hasLastLocation ? R.string.unable_to_get_forecast :
                isLocationDisabled ? R.string.unable_to_get_location_disabled :
                        !permissions.hasRequiredPermissions(true) ? R.string.unable_to_get_location_denied :
                                R.string.unable_to_get_location;
    }

    public final String getAddress() {
        return (String) address.getValue();
    }

    public final GeoPlace getSavedLocation() {
        return (GeoPlace) savedLocation.getValue();
    }

    private final class SavedLocationSupplier extends Lambda implements Function0 {
        public Object invoke() {
            // Builds the place from the lazy locality plus the coordinates read in the
            // constructor.
            return new GeoPlace(LocationHelper.this.getAddress(), LocationHelper.this.lastLocation.getFirst(), LocationHelper.this.lastLocation.getSecond());
        }

        SavedLocationSupplier() {
            super(0);
        }
    }
}
