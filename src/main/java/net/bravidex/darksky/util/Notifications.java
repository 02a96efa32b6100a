/*
 * sendNotification posts a general-channel message under the fixed id 300 with expandable text,
 * and sendStickyNotification posts a temperature-icon notification under id 201, which
 * cancelSticky removes through the notifier. Since each kind reuses its id, a new message replaces
 * the previous one of the same kind.
 */
package net.bravidex.darksky.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import app.notify.WeatherNotifier;

import net.bravidex.darksky.R;
import net.bravidex.darksky.data.Forecast;

/** Push messages and the sticky temperature notification, shown through the app's notifier; a url opens on click. */
public class Notifications {
    private static final int PUSH_ID = 300;

    public static void sendNotification(Context context, int icon, String type, String message, String url) {
        NotificationCompat.Builder builder = WeatherNotifier.buildNotification(context, PUSH_ID, "general_channel",
                icon, context.getString(R.string.app_name), message, null, false, true);
        // Auto-cancel dismisses the notification when tapped, and the big-text style shows long
        // messages in full.
        builder.setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        // Without a url no click intent is set here.
        if (url != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, PUSH_ID,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PendingIntent.FLAG_IMMUTABLE));
        }
        WeatherNotifier.postNotification(context, builder, PUSH_ID, -1);
    }

    /** The text is the forecast's daily report; icons exist for -40..120 degrees. */
    public static void sendStickyNotification(Context context, Forecast forecast, boolean ongoing, int temp, String text) {
        int t = Math.max(-40, Math.min(120, temp));
        // Clamped first, so 130 uses temp120 and -55 uses tempn40; negative temperatures are named
        // by n and their absolute value, so -7 gives tempn7.
        int icon = context.getResources().getIdentifier(t >= 0 ? "temp" + t : "tempn" + -t, "drawable", context.getPackageName());
        NotificationCompat.Builder builder = WeatherNotifier.buildNotification(context, 201, "sticky-temp-channel", icon,
                context.getString(R.string.sticky_notification_title), text, null, false, false);
        // Ongoing notifications cannot be swiped away.
        builder.setOngoing(ongoing);
        WeatherNotifier.postNotification(context, builder, 201, -1);
    }

    public static void cancelSticky(Context context) {
        WeatherNotifier.cancelStickyNotification(context);
    }
}
