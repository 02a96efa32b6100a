/*
 * Receives Firebase Cloud Messaging tokens and data messages and turns each message into a local
 * notification. A new token is stored and, for subscribed users with next-hour or government
 * alerts turned on, sent again for registration. Each incoming message is sorted by its "type"
 * field into a next-hour alert, a severe-weather alert or a general notification. When the user is
 * not subscribed, the message is dropped and the stored token is registered again instead.
 */
package net.bravidex.darksky.services;

import app.cache.AppPrefs;
import app.cache.LocationHelper;
import app.cache.RequestCounter;
import app.notify.WeatherNotifier;
import app.forecast.NotificationRegisterTask;
import app.data.forecast.GeoPlace;
import app.data.forecast.WeatherForecast;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.util.AppResources;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.bravidex.darksky.R;

public class FcmListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String fcmToken) {
        super.onNewToken(fcmToken);

        // The token is stored before any registration, so onMessageReceived can read it back
        // later.
        AppPrefs.setFcmToken(getApplicationContext(), fcmToken);

        //re-register the new token if subscribed to next-hour or government alerts
        if (AppPrefs.isSubscribed()) {
            // Registration is sent again only when a service that pushes messages is enabled.
            if (AppPrefs.isNextHourAlerts() || AppPrefs.isGovernmentAlerts()) {
                NotificationRegisterTask task = new NotificationRegisterTask(getApplication(), fcmToken);
                task.sendSubscription();
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        //the data payload, without the reserved keys
        Map<String, String> data = remoteMessage.getData();
        // Both "type" and "message" are required; a message missing either, or with either empty,
        // is ignored.
        String type = data.get("type");
        String message = data.get("message");

        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(message)) {
            return;
        }

        // Mapping the strings to numbers lets the second switch group related types; an unknown
        // type stays -1 and reaches the general-notification case.
        int type_i = -1; //ensures no matches on default case

        switch (type) {
            case "nextHour":
                type_i = 0;
                break;
            case "nextHourStart":
                type_i = 1;
                break;
            case "nextHourStop":
                type_i = 2;
                break;
            case "government":
                type_i = 3;
                break;
            case "governmentAlert":
                type_i = 4;
                break;
            default:
                type_i = -1;
        }

        Context ctx = getApplicationContext();

        AppPrefs.initPrefs(ctx);

        boolean isSubscribed = AppPrefs.isSubscribed();

        // An unsubscribed user gets no notification at all; the message only triggers a new
        // registration with the stored token.
        if (!isSubscribed) {
            //force re-registration with current FCM token
            String fcmToken = AppPrefs.getFcmToken(getApplicationContext());
            NotificationRegisterTask task = new NotificationRegisterTask(getApplication(), fcmToken);
            task.sendSubscription();
            return;
        }

        switch (type_i) {
            case 0:
            case 1:
            case 2: {
                GeoPlace location = AppPrefs.getNotificationLocation();

                //use stored location
                boolean isRegistered = true;
                // Without a stored notification location, the saved device location is used and
                // isRegistered is false, which is passed on to fetchForecast.
                if (GeoPlace.isEmpty(location)) {
                    LocationHelper prefs = new LocationHelper(getApplicationContext());
                    location = prefs.getSavedLocation();
                    isRegistered = false;
                }

                WeatherForecast forecast = null;

                // Any exception or OutOfMemoryError during the fetch leaves forecast null, so the
                // notification below is still shown without forecast data.
                try {
                    boolean inBounds = AppResources.isInBounds(location.latitude, location.longitude);
                    // A location outside the supported bounds is never fetched, and the
                    // notification is shown with a null forecast.
                    if (inBounds) {
                        forecast = AppResources.fetchForecast(getApplicationContext(), location.latitude, location.longitude, "nextHourNotification", isRegistered);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    //notify without forecast data
                }
                // The raw type string is passed on, so start, stop and plain next-hour messages
                // share this path while keeping their own type.
                WeatherNotifier.showNextHourNotification(getApplicationContext(),
                        forecast, location.name, type, message);
                break;
            }
            case 3:
            case 4: {
                // "expiration" is optional, so it may be null when the message carries none.
                String expires = data.get("expiration");
                WeatherNotifier.showSevereWeatherAlert(getApplicationContext(), message, expires);
                break;
            }

            default: {
                // Unknown types go to the general channel, with the type as the title and an id
                // from RequestCounter.next().
                WeatherNotifier.showNotification(getApplicationContext(),
                        RequestCounter.next(), "general_channel", R.drawable.darkskylogo_small_white_48,
                        type, message, null, R.raw.local_alert);
            }
        }
    }
}
