/*
 * Builds one JSON registration body from the push token and the current alert preferences, and
 * posts it to the server's notifications register path. registerDevice reads the stored token and
 * runs sendSubscription on the given executor, and sendSubscriptionAsync makes the same call. The
 * place sent is the notification location, or the last known location when that setting is empty.
 */
package app.forecast;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import app.api.WeatherApi;
import app.cache.AppPrefs;
import app.cache.LocationHelper;
import app.data.forecast.GeoPlace;
import app.net.ForecastApi;
import app.util.UnitConverter;

import java.util.Locale;
import java.util.concurrent.Executor;

import net.bravidex.darksky.DarkSkyApp;

import org.json.JSONObject;

/**
 * Tells the forecast server this device's push token and its alert settings (next-hour and
 * government alerts, quiet hours, the notification place), so it knows what to push.
 */
public class NotificationRegisterTask {
    private final Context context;
    private final String token;

    public NotificationRegisterTask(Context context, String token) {
        this.context = context;
        this.token = token;
    }

    /** Blocks until the server answers; a device without a token has nothing to register. */
    public void sendSubscription() {
        // Returns before touching preferences or the network when the token is null or empty.
        if (TextUtils.isEmpty(token)) return;
        // Initialised with this task's context before the AppPrefs reads below.
        AppPrefs.initPrefs(context);
        try {
            GeoPlace place = AppPrefs.getNotificationLocation();
            // Null and 0,0 both mean the current location is followed. Only then is a
            // LocationHelper built to supply its last location.
            boolean current = place == null || GeoPlace.isEmpty(place);
            LocationHelper last = current ? new LocationHelper(context) : null;
            JSONObject o = new JSONObject().put("token", token).put("id", AppPrefs.getDebugId(context))
                    .put("platform", "android").put("subscribed", DarkSkyApp.subscribed)
                    .put("nextHourAlerts", AppPrefs.isNextHourAlerts()).put("nextHourThreshold", AppPrefs.getNextHourThreshold())
                    .put("governmentAlerts", AppPrefs.isGovernmentAlerts())
                    .put("doNotDisturb", AppPrefs.isDoNotDisturb()).put("doNotDisturbStart", AppPrefs.getDoNotDisturbStart())
                    .put("doNotDisturbEnd", AppPrefs.getDoNotDisturbEnd())
                    .put("currentLocation", current)
                    .put("latitude", current ? last.lastLocation.getFirst() : place.latitude)
                    .put("longitude", current ? last.lastLocation.getSecond() : place.longitude)
                    .put("units", UnitConverter.currentSystem).put("lang", Locale.getDefault().getLanguage());
            // The reply is not read. Every failure, whether in the JSON or the request, is
            // swallowed.
            ForecastApi.request(WeatherApi.baseUrl() + "/notifications/register", o.toString(), 0, null, "register", true, 0);
        } catch (Exception ignored) {
        }
    }

    /** Registers with the stored token and the settings as they are now, on the executor. */
    public static void registerDevice(Application application, Executor executor) {
        // The token is read on the executor thread when the task runs, not when this method is
        // called.
        executor.execute(() -> new NotificationRegisterTask(application, AppPrefs.getFcmToken(application)).sendSubscription());
    }

    public static void sendSubscriptionAsync(Application application, Executor executor) {
        registerDevice(application, executor);
    }
}
