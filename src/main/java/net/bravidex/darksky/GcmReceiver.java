package net.bravidex.darksky;

import net.bravidex.darksky.util.Notifications;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Google cloud messaging receiver.
 */
public class GcmReceiver extends GcmListenerService
{
    /**
     * Debug tag.
     */
    private static final String TAG = "GcmReceiver";


    /**
     * Called when message is received.
     *
     * @param from String containing the message sender ID.
     * @param data Bundle containing message payload.
     */
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        // All fields fall back to null when absent, so the notification must cope with missing
        // values.
        String type = data.getString("type", null);
        String message = data.getString("message", null);
        String icon = data.getString("icon", null);
        String url = data.getString("url", null);

        Log.d(TAG, String.format("onMessageReceived from=%s type=%s message='%s' icon=%s url=%s",
                from, type, message, icon, url));

        // This receiver always uses one fixed small icon. The payload's icon field is logged but
        // never used.
        int iconId = R.drawable.darkskylogo_small_white; //for this receiver
        Notifications.sendNotification(getApplicationContext(), iconId, type, message, url);
    }
}
