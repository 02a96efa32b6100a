/*
 * Builds and posts the app's Android notifications: next-hour precipitation, an ongoing
 * temperature notification, severe weather alerts, custom alerts and a daily summary. Each show
 * method fills a builder from buildNotification, which attaches a tap intent that opens the main
 * activity. It then hands the builder to postNotification, which adds a sound according to the
 * mute preference and posts it under an ID. Fixed IDs make repeats replace each other (201
 * ongoing, 202 next hour, 203 daily summary, 204 and 205 group summaries), while severe and custom
 * alerts take fresh IDs from RequestCounter so they stack. On Android 8.0+,
 * createNotificationChannels must run before posting, and its channel IDs must match the ones
 * passed to buildNotification.
 */
package app.notify;

import app.cache.AppPrefs;
import app.cache.RequestCounter;
import app.data.forecast.DataPoint;
import app.data.forecast.WeatherForecast;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import app.util.AppResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.bravidex.darksky.DarkSky;
import net.bravidex.darksky.R;

/**
 * This class manages notifications for the app
 */
public class WeatherNotifier {
    /**
     * Both flags test for Android 7.0 (N). supportsGrouping gates the group summary notifications;
     * isNougatOrLater decides whether the location goes in the subtext or into the title or text.
     */
    public static final boolean supportsGrouping = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean isNougatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    /**
     * Creates notification channels for Android 8.0+
     *
     * @param application Application instance
     */
    public static void createNotificationChannels(Application application) {
        // Below Android 8.0 nothing is created, and priority, sound and lights come from each
        // builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }

            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            final String soundPrefix = "android.resource://" + application.getPackageName() + "/";
            final int lightColor = ContextCompat.getColor(application, R.color.notification_light_color);
            final List<NotificationChannel> channels = new ArrayList<>();

            // Channel for custom alerts and the daily summary, with the local alert sound.
            NotificationChannel generalChannel = new NotificationChannel("general_channel",
                    application.getString(R.string.general_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            generalChannel.enableLights(true);
            generalChannel.setLightColor(lightColor);
            generalChannel.enableVibration(true);
            generalChannel.setShowBadge(false);
            generalChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            generalChannel.setSound(Uri.parse(soundPrefix + R.raw.local_alert), audioAttributes);
            channels.add(generalChannel);

            // Channel for the ongoing temperature notification: low importance, with no lights,
            // vibration or badge.
            NotificationChannel stickyChannel = new NotificationChannel("sticky-temp-channel",
                    application.getString(R.string.sticky_temperature_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            stickyChannel.enableLights(false);
            stickyChannel.enableVibration(false);
            stickyChannel.setShowBadge(false);
            stickyChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channels.add(stickyChannel);

            // Channel for severe weather alerts; it shows a badge and plays the warning sound.
            NotificationChannel alertChannel = new NotificationChannel("severe-weather-channel",
                    application.getString(R.string.severe_weather_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            alertChannel.enableLights(true);
            alertChannel.setLightColor(lightColor);
            alertChannel.enableVibration(true);
            alertChannel.setShowBadge(true);
            alertChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            alertChannel.setSound(Uri.parse(soundPrefix + R.raw.warning), audioAttributes);
            channels.add(alertChannel);

            // Channel for next-hour precipitation notifications.
            NotificationChannel nextHourChannel = new NotificationChannel("next-hour-channel",
                    application.getString(R.string.next_hour_precip_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            nextHourChannel.enableLights(true);
            nextHourChannel.setLightColor(lightColor);
            nextHourChannel.enableVibration(true);
            nextHourChannel.setShowBadge(true);
            nextHourChannel.setSound(Uri.parse(soundPrefix + R.raw.alert), audioAttributes);
            nextHourChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channels.add(nextHourChannel);

            // Android keeps the importance, sound and light settings of a channel once it exists,
            // so later edits to them here do not reach channels already created on a device.
            nm.createNotificationChannels(channels);
        }
    }

    /**
     * Posts under ID 202, so each new next-hour notification replaces the last one. The rich style
     * needs valid weather with minutely and next-hour data; otherwise the push message is shown as
     * plain big text. pushMessage must be non-null unless pushType is nextHourStop, since contains
     * is called on it.
     */
    public static void showNextHourNotification(final Context context,
                                                final WeatherForecast weather,
                                                final String locationName,
                                                final String pushType,
                                                final String pushMessage) {
        /*
         * If notification is a stop notification
         */
        final boolean showDoneSound = "nextHourStop".equals(pushType) ||
                (pushMessage.contains(" ending ") || pushMessage.contains(" stopping ")) &&
                        !pushMessage.contains(" starting ");

        // The new style needs all three checks and a reachable service; otherwise the caller's
        // push message is shown with plain big text.
        final boolean isNewStyle = AppResources.isValid(weather) && AppResources.hasMinutelyData(weather)
                && !weather.darkSkyUnavailable && AppResources.hasNextHourData(weather);
        // The rich style shows the forecast's minutely summary; the fallback shows the push
        // message as received.
        final String largeText = isNewStyle ? weather.minutelySummary : pushMessage;
        final String locationDetail = AppResources.toUpperCase(locationName);

        // Build the notification

        String largeBigHeader;
        // On N and later, or with no location, the plain title is used and buildNotification puts
        // the location in the subtext. In the else branch the SDK is below N, so the short
        // locality string is the one picked.
        if (isNougatOrLater || TextUtils.isEmpty(locationName)) {
            largeBigHeader = context.getString(R.string.next_hour_notification_title);
        } else {
            largeBigHeader = context.getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    R.string.next_hour_notification_title_with_locality : R.string.next_hour_notification_title_with_locality_short, locationDetail);
        }

        NotificationCompat.Builder builder = buildNotification(context,
                202, "next-hour-channel",
                R.drawable.darkskylogo_small_white_48, largeBigHeader, largeText, locationDetail,
                false, true);
        builder.setTimeoutAfter(1000 * 60 * 60); // One hour
        builder.setAutoCancel(true);

        // The user's style setting applies only to the rich style; the fallback always takes case
        // 0.
        int largeStyle = isNewStyle ? AppResources.getNotificationStyle(context) : 0;

        // Expanded layout chosen by the style setting; other values get no style
        switch (largeStyle) {
            case 0: {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(largeText);
                builder.setStyle(bigTextStyle);
                break;
            }
            // Style 2 uses a custom expanded layout with a header that carries the location.
            case 2:
                RemoteViews contentViews2 = new RemoteViews(context.getPackageName(), R.layout.big_notification_next_hour_with_header);
                AppResources.fillNotificationViews(context, contentViews2, weather, largeText, largeStyle);
                AppResources.setNotificationLocation(context, contentViews2, locationDetail);
                builder.setCustomBigContentView(contentViews2);
                break;
            // Style 1 uses a headerless layout inside the system's decorated frame.
            case 1:
                RemoteViews contentViews = new RemoteViews(context.getPackageName(), R.layout.big_notification_next_hour_no_header);
                AppResources.fillNotificationViews(context, contentViews, weather, largeText, largeStyle);
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                builder.setCustomBigContentView(contentViews);
                break;
            case 3:
            case 4: {
                // Styles 3 and 4 render a bitmap; if rendering returns null, the notification
                // falls back to big text.
                Bitmap bigPicture = AppResources.renderNextHour(context, weather, largeStyle);
                if (bigPicture != null) {
                    NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
                    pictureStyle.bigPicture(bigPicture);
                    builder.setStyle(pictureStyle);
                } else { // Fall back to the BigText style
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(largeText);
                    builder.setStyle(bigTextStyle);
                }
                break;
            }
        }

        // A stop or ending message plays the finish sound; all others play the regular alert.
        // Example: "Rain ending in 10 min" plays the finish sound, but "Rain stopping soon,
        // starting again later" does not, because it contains " starting ".
        postNotification(context, builder, 202, showDoneSound ? R.raw.trela : R.raw.alert);
    }

    /**
     * Posts under ID 201 with soundRes -1 and alert-once set, so updates refresh it silently.
     * Valid weather yields a temperature icon and forecast texts; otherwise the text comes from
     * errorMessageRes.
     */
    public static void showStickyNotification(final Context context, final WeatherForecast weather,
                                              final String locationName, final int errorMessageRes) {
        final String locationDetail = AppResources.toUpperCase(locationName);
        final long currentTime = System.currentTimeMillis();

        // Build the notification
        final NotificationCompat.Builder nb;
        if (AppResources.isValid(weather)) {
            // The temperature is clamped to -40..120 so the icon name stays within the range of
            // names looked up next.
            int temp = (int) Math.round(weather.getTemperatureAt(currentTime));
            if (temp < -40) {
                temp = -40;
            } else if (temp > 120) {
                temp = 120;
            }
            // Example: 72 gives "temp72" and -5 gives "tempn5". getIdentifier returns 0 when no
            // drawable has that name.
            String tempDrawableName = (temp >= 0 ? "temp" + String.valueOf(temp) : "tempn" + String.valueOf(temp * -1));
            final int drawableId = context.getResources().getIdentifier(tempDrawableName, "drawable",
                    context.getPackageName());

            // The text starts as null; the title and text are filled from buildTexts below.
            nb = buildNotification(context, 201, "sticky-temp-channel",
                    drawableId, context.getString(R.string.sticky_notification_title),
                    null,
                    locationDetail, false, false);

            /*
             * Fill out the big picture notification variations if needed
             */
            final int largeStyle = AppPrefs.getStickyNotificationFormat() == 0 ?
                    AppResources.getNotificationStyle(context) : 0;
            // The style setting is used only when the sticky format preference is 0; any other
            // format falls to case 0. Styles 3 and 4 count as picture styles.
            final boolean isPictureStyle = largeStyle == 3 || largeStyle == 4;
            // The lead comes from getAlertLead. It moves into the text on N and later or for
            // picture styles, and the summary is shortened only for picture styles.
            final NotificationTexts.NotificationText notificationText = NotificationTexts.factory.buildTexts(weather,
                    AppResources.getAlertLead(context, weather, 1),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || isPictureStyle, isPictureStyle, currentTime);
            nb.setContentTitle(notificationText.title);
            nb.setContentText(notificationText.text);

            // Expanded layout chosen by the style setting; other values get no style
            switch (largeStyle) {
                case 0: {
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    // The expanded view repeats the short text, not bigText.
                    bigTextStyle.bigText(notificationText.text);
                    nb.setStyle(bigTextStyle);
                    break;
                }
                case 1:
                    // Style 1 uses a headerless layout with a 24-cell condition timeline and six
                    // hour labels.
                    RemoteViews contentViews1 = new RemoteViews(context.getPackageName(), R.layout.big_notification_sticky_no_header);
                    AppResources.fillNotificationViews(context, contentViews1, weather, notificationText.bigText);

                    // This palette is indexed by getConditionIndex, which must return 0 to 9 to
                    // stay inside the array.
                    final int[] colors = new int[] {
                            ContextCompat.getColor(context, R.color.default_clear),
                            ContextCompat.getColor(context, R.color.default_partly_cloudy),
                            ContextCompat.getColor(context, R.color.default_mostly_cloudy),
                            ContextCompat.getColor(context, R.color.default_overcast),
                            ContextCompat.getColor(context, R.color.default_light_rain),
                            ContextCompat.getColor(context, R.color.default_rain),
                            ContextCompat.getColor(context, R.color.default_light_snow),
                            ContextCompat.getColor(context, R.color.default_snow),
                            ContextCompat.getColor(context, R.color.default_light_sleet),
                            ContextCompat.getColor(context, R.color.default_sleet)
                    };

                    // Cells 0..23 take hourly[1]..hourly[24], so the forecast needs at least 25
                    // hourly points. The two end cells are tinted with setColorFilter and the rest
                    // with setBackgroundColor.
                    for (int hourIndex = 0; hourIndex < 24; ++hourIndex) {
                        final int colorIndex = AppResources.getConditionIndex(weather.hourly[hourIndex + 1]);
                        int hourId = context.getResources().getIdentifier(
                                "timeline_hour_" + hourIndex,
                                "id", context.getPackageName());
                        if (hourIndex == 0 || hourIndex == 23) {
                            contentViews1.setInt(hourId, "setColorFilter", colors[colorIndex]);
                        } else {
                            contentViews1.setInt(hourId, "setBackgroundColor", colors[colorIndex]);
                        }
                    }

                    final int[] hourIds = new int[]{
                            R.id.timeline_hour_label_0,
                            R.id.timeline_hour_label_1,
                            R.id.timeline_hour_label_2,
                            R.id.timeline_hour_label_3,
                            R.id.timeline_hour_label_4,
                            R.id.timeline_hour_label_5
                    };
                    final int[] hourTemperatureIds = new int[]{
                            R.id.timeline_hour_temperature_0,
                            R.id.timeline_hour_temperature_1,
                            R.id.timeline_hour_temperature_2,
                            R.id.timeline_hour_temperature_3,
                            R.id.timeline_hour_temperature_4,
                            R.id.timeline_hour_temperature_5
                    };
                    final SimpleDateFormat sdf = AppResources.createHourFormat();
                    // Hour labels use the forecast location's time zone, not the device's.
                    sdf.setTimeZone(TimeZone.getTimeZone(weather.timezone));

                    int tempIndex = 0;
                    // Visits hourly[3], [7], [11], [15], [19] and [23]: six points for the six
                    // label and temperature views, with tempIndex running from 0 to 5.
                    for (int hourIndex = 3; hourIndex < 24; hourIndex += 4) {
                        DataPoint dp = weather.hourly[hourIndex];
                        contentViews1.setTextViewText(hourIds[tempIndex], sdf.format(dp.getDate()));
                        contentViews1.setTextViewText(hourTemperatureIds[tempIndex++], AppResources.formatTemperature(dp.temperature));
                    }

                    nb.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                    nb.setCustomBigContentView(contentViews1);
                    break;
                case 2:
                    // Style 2 uses a header layout with the location and a rendered timeline
                    // bitmap; no decorated frame is set.
                    RemoteViews contentViews2 = new RemoteViews(context.getPackageName(), R.layout.big_notification_sticky_with_header);
                    AppResources.fillNotificationViews(context, contentViews2, weather, notificationText.bigText);
                    AppResources.setNotificationLocation(context, contentViews2, locationDetail);
                    contentViews2.setImageViewBitmap(R.id.sticky_big_notification_timeline,
                            AppResources.renderTimeline(context, weather, largeStyle));
                    nb.setCustomBigContentView(contentViews2);
                    break;
                case 3:
                case 4: {
                    // Styles 3 and 4 show the rendered timeline as a big picture.
                    Bitmap bigPicture = AppResources.renderTimeline(context, weather, largeStyle);
                    NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
                    pictureStyle.bigPicture(bigPicture);
                    nb.setStyle(pictureStyle);
                    break;
                }
            }

        } else {
            // Without valid weather, the logo icon and the error message resource are shown.
            final String stickyTitle = context.getString(R.string.sticky_notification_title);
            final String stickyText = context.getString(errorMessageRes);
            nb = buildNotification(context, 201, "sticky-temp-channel",
                    R.drawable.darkskylogo_small_white_48, stickyTitle, stickyText, locationDetail,
                    false, false);
        }
        // Applied in both branches: the user cannot swipe the notification away, and updates under
        // ID 201 do not alert again.
        nb.setOngoing(true);
        nb.setOnlyAlertOnce(true);

        postNotification(context, nb, 201, -1);
    }

    /**
     * Shows a notification when the user's current location receives a new severe weather alert
     */
    public static void showSevereWeatherAlert(Context context, final String alert, final String expires) {
        // expires holds seconds as text and is scaled to milliseconds. Example: if expires is one
        // hour ahead of now, diffMs is about 3,600,000.
        long expiresTimestamp = 0L;
        long diffMs = 0L;
        if (!TextUtils.isEmpty(expires)) {
            try {
                expiresTimestamp = Long.valueOf(expires) * 1000L;
                diffMs = expiresTimestamp - System.currentTimeMillis();
            } catch (NumberFormatException nfe) {
                // An unreadable expiry is treated as no expiry
            }
        }

        // Only a future expiry is shown; an empty, unreadable or past value leaves diffMs at 0 or
        // below.
        final boolean showExpires = diffMs > 0;

        String title;
        String text;
        // With an expiry, the alert becomes the title and the text gives a clock time and a
        // US-English date such as "Tue, March 5". Without one, a generic title is used and the
        // alert becomes the text.
        if (showExpires) {
            final Date expiresDate = new Date(expiresTimestamp);
            final SimpleDateFormat sdf = new SimpleDateFormat("EE, MMMM d", Locale.US);
            text = context.getString(R.string.gov_alert_notification_expires_text,
                    AppResources.formatClockTime(expiresDate), sdf.format(expiresDate));
            title = alert;
        } else {
            title = context.getString(R.string.gov_alert_notification_title);
            text = alert;
        }

        //Unique notification IDs
        final int primaryId = RequestCounter.next();

        // Build the primary notification
        NotificationCompat.Builder builder = buildNotification(context, primaryId, "severe-weather-channel",
                R.drawable.darkskylogo_small_white_48, title, text, null, true, true);
        // The primary notification has a fresh ID from RequestCounter so several alerts can show
        // at once, and the severe flag is put on its tap intent.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text);
        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(true);
        if (showExpires) {
            // The notification disappears when the alert expires.
            builder.setTimeoutAfter(diffMs);
        }

        // From N on, a group summary with the fixed ID 204 bundles the alerts. It is posted after
        // the primary notification, and both play the warning sound.
        if (supportsGrouping) {
            builder.setGroup("severe-weather-group");

            // Build the second notification
            NotificationCompat.Builder nb2 = buildNotification(context, 204,
                    "severe-weather-channel", R.drawable.darkskylogo_small_white_48, title, text,
                    null, true, true);

            nb2.setGroup("severe-weather-group");
            nb2.setGroupSummary(true);
            nb2.setAutoCancel(true);
            if (showExpires) {
                nb2.setTimeoutAfter(diffMs);
            }

            postNotification(context, builder, primaryId, R.raw.warning);
            postNotification(context, nb2, 204, R.raw.warning);
        } else {
            postNotification(context, builder, primaryId, R.raw.warning);
        }
    }

    /**
     * Show a notification with the user-defined custom/personalized alert
     */
    public static void showCustomAlert(final Context context, final String title, String alert,
                                       String locationName) {
        //Unique notification IDs
        final int primaryId = RequestCounter.next();

        // Before N, the location is appended to the alert text as " for <location>", because the
        // subtext is set only from N on. A period always ends the text.
        locationName = AppResources.toUpperCase(locationName);
        alert = alert + (isNougatOrLater || TextUtils.isEmpty(locationName) ? "" : " for " + locationName);
        alert = alert + ".";

        // Build the primary notification
        NotificationCompat.Builder builder = buildNotification(context, primaryId, "general_channel",
                R.drawable.darkskylogo_small_white_48, title, alert, locationName, false, true);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(alert);
        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(true);

        // Follows the same grouping as severe alerts, with summary ID 205.
        if (supportsGrouping) {
            builder.setGroup("custom-notification-group");

            // Build the second notification
            NotificationCompat.Builder nb2 = buildNotification(context, 205, "general_channel",
                    R.drawable.darkskylogo_small_white_48, title, alert, null, false, true);
            nb2.setGroup("custom-notification-group");
            nb2.setGroupSummary(true);
            nb2.setAutoCancel(true);

            postNotification(context, builder, primaryId, R.raw.local_alert);
            postNotification(context, nb2, 205, R.raw.local_alert);
        } else {
            postNotification(context, builder, primaryId, R.raw.local_alert);
        }
    }

    /**
     * Shows the daily forecast summary notification
     */
    public static void showDailySummary(final Context context, final WeatherForecast weather,
                                        String locationName) {
        final long currentTime = System.currentTimeMillis();
        // Uses the temperature interpolated at the current time, rounded.
        final long temperature = Math.round(weather.getTemperatureAt(currentTime));
        locationName = AppResources.toUpperCase(locationName);
        // In the evening the summary describes tomorrow (daily[1]); otherwise it describes today
        // (daily[0]).
        final boolean isEvening = AppResources.isEvening(weather.timezone);

        String title = "";
        // Any exception while building the title leaves it empty.
        try {
            final DataPoint dp = weather.daily[isEvening ? 1 : 0];
            title = (isEvening ? "Tomorrow: High " : "Today: High ") +
                    AppResources.formatTemperature(dp.temperatureHigh) + ", low " +
                    AppResources.formatTemperature(dp.getTemperatureLow()) + ".";
        } catch (Exception ignored) {
        }

        // Before N the location prefixes the text; from N on it appears as the subtext.
        String text = (isNougatOrLater || TextUtils.isEmpty(locationName)) ? "" : locationName + ": ";
        text += weather.hourlySummary;
        text += " " + AppResources.formatCurrently(weather, temperature, true);

        final DataPoint today = weather.daily[isEvening ? 1 : 0];
        int icon;
        // Maps the day's icon name to a white status-bar icon; any other name uses the logo.
        switch (today.icon) {
            case "partly-cloudy-night":
            case "clear-day":
                icon = R.drawable.skyconcleardaywhite_48;
                break;
            case "clear-night":
                icon = R.drawable.skyconclearnightwhite_48;
                break;
            case "partly-cloudy-day":
                icon = R.drawable.skyconpartlycloudydaywhite_48;
                break;
            case "cloudy":
                icon = R.drawable.skyconcloudywhite_48;
                break;
            case "rain":
                icon = R.drawable.skyconrainwhite_48;
                break;
            case "snow":
                icon = R.drawable.skyconsnowwhite_48;
                break;
            case "sleet":
                icon = R.drawable.skyconsleetwhite_48;
                break;
            case "wind":
                icon = R.drawable.skyconwindwhite_48;
                break;
            case "fog":
                icon = R.drawable.skyconfogwhite_48;
                break;
            default:
                icon = R.drawable.darkskylogo_small_white_48;
                break;
        }

        // ID 203 makes each daily summary replace the previous one.
        showNotification(context, 203, "general_channel", icon, title,
                text, locationName, R.raw.local_alert);
    }

    /**
     * Posts a notification that is dismissed on tap and whose expanded view shows the full text.
     */
    public static void showNotification(Context context, final int id, final String channelId,
                                        final int icon,
                                        final String title, final String text,
                                        final String locationName,
                                        final int soundRes) {
        NotificationCompat.Builder builder = buildNotification(context, id, channelId, icon, title, text,
                locationName, false, true);
        builder.setAutoCancel(true);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text);
        builder.setStyle(bigTextStyle);
        postNotification(context, builder, id, soundRes);
    }

    /**
     * Builds the notification used by ALL notifications from the app
     */
    public static NotificationCompat.Builder buildNotification(final Context context,
                                        final int id,
                                        final String channelId,
                                        final int icon,
                                        final String title,
                                        final String text,
                                        final String locationName,
                                        final boolean isSevereAlert,
                                        final boolean useBrandingColor) {
        // The extras give the opened activity the notification ID and, for severe alerts, a flag.
        final Intent intent = new Intent(context, DarkSky.class);
        intent.putExtra("notification_id_extra", id);
        if (isSevereAlert) {
            intent.putExtra("severe_weather_alert_extra", true);
        }

        // Task stack with the main activity as parent
        final TaskStackBuilder taskStack = TaskStackBuilder.create(context);
        // Parent activities declared for the main activity are placed under the tap intent, so
        // Back leads up through them.
        taskStack.addParentStack(new ComponentName(context, DarkSky.class));
        taskStack.addNextIntent(intent);
        // intents[0] below needs at least one entry.
        if (taskStack.getIntentCount() == 0) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
        }
        Intent[] intents = taskStack.getIntents();
        // The first intent is copied and flagged to start a new task, clear any existing one and
        // return Home on Back, so a tap always opens a fresh stack.
        intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // The request code is the notification ID, so each ID keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras. A mutability flag such as FLAG_IMMUTABLE is
        // required from Android 12.
        final PendingIntent pendingIntent = PendingIntent.getActivities(context, id, intents,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, null);

        final NotificationCompat.Builder nb = new NotificationCompat.Builder(context, channelId);

        nb.setSmallIcon(icon);
        nb.setContentTitle(title);
        nb.setContentText(text);
        nb.setContentIntent(pendingIntent);

        if (useBrandingColor) {
            // Lights flash 1000 ms on and 3000 ms off; on Android 8.0+ the channel's light
            // settings apply instead.
            nb.setLights(ContextCompat.getColor(context, R.color.notification_light_color), 1000, 3000);
        }

        // The location becomes the subtext only on N and later; older versions put it into the
        // title or text.
        if (isNougatOrLater && !TextUtils.isEmpty(locationName)) {
            nb.setSubText(locationName);
        }

        return nb;
    }

    /**
     * Posts the notification after determining whether to play the sound if capable
     */
    public static void postNotification(final Context appContext, final NotificationCompat.Builder n,
                                        final int id, final int soundRes) {

        // Every failure, including running out of memory while building, is caught, so the
        // notification is dropped without reaching the caller.
        try {
            // Add sound
            n.setPriority(Notification.PRIORITY_HIGH);// Only needed < 8.0
            try {
                // Preferences are initialised before the mute flag is read. soundRes -1 means
                // silent, and on Android 8.0+ the channel's sound applies instead.
                AppPrefs.initPrefs(appContext);
                if (!AppPrefs.isMuteNotification() && soundRes != -1) {
                    String sound = "android.resource://" + appContext.getPackageName()
                            + "/" + soundRes;
                    n.setSound(Uri.parse(sound));
                }
            } catch (Exception sound_error) {
                //If sound failed, the notification will still be posted
            }

            // Post notification
            NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Posting under an ID that is already showing replaces that notification.
                nm.notify(id, n.build());
            }
        } catch (OutOfMemoryError | Exception e) {
        }
    }

    public static void cancelNotification(Context context, final int id) {
        // Ignores -1, and ignores 201 so the ongoing notification is removed only through
        // cancelStickyNotification.
        if (id != 201 && id != -1) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(id);
            }
        }
    }

    /**
     * Removes the ongoing temperature notification posted under ID 201.
     */
    public static void cancelStickyNotification(final Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(201);
        }
    }
}
