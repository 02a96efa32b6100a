package app.widget2;

import app.core.common.Drawables;
import app.data.forecast.DataPoint;
import app.data.forecast.WeatherForecast;
import app.cache.AppPrefs;
import app.cache.ForecastResult;
import app.cache.LocationHelper;
import app.alarm.WidgetDaoBase;
import app.forecast.model.WidgetConfig;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import app.util.AppResources;

import java.util.ArrayList;
import java.util.Arrays;

import net.bravidex.darksky.DarkSky;
import net.bravidex.darksky.R;
import net.bravidex.darksky.database.WidgetDatabase;
import net.bravidex.darksky.receivers.ManualWidgetRefreshReceiver;
import net.bravidex.darksky.services.PeriodicWidgetJobService;
import net.bravidex.darksky.services.WidgetJobService;
import net.bravidex.darksky.services.WidgetUpdateFromCacheService;

public abstract class ForecastWidgetProvider extends AppWidgetProvider {

    /**
     * Builds the widget view for the {@param context}, {@param pendingIntent} and {@param forecastResult}.
     *
     * @return the widget view.
     */
    public abstract RemoteViews buildWidgetViews(final Context context, final PendingIntent pendingIntent, final int widgetWidth, final int widgetHeight, final ForecastResult forecastResult);

    /**
     * Returns a tag that identifies the specific {@link ForecastWidgetProvider} implementation.
     *
     * @return a tag for the widget.
     */
    public abstract String getWidgetTag();

    /**
     * Reacts to the widget having new options.
     *
     * @param context The widget's context.
     * @param appWidgetManager The AppWidgetManager for the attached widget.
     * @param appWidgetId The appWidgetId for the widget whose options changed
     * @param newOptions A Bundle containing the new options.
     */
    @Override
    public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle newOptions) {
        // The database lookup and forecast fetch run off the main thread through runAsync.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        final Context applicationContext = context.getApplicationContext();

        runAsync(() -> {
            WidgetConfig widgetLocation;
            try {
                // Any runtime failure in the lookup is treated the same as an unknown widget, and
                // the method returns without updating anything.
                widgetLocation = WidgetDatabase.getInstance(context).widgetDao().findById(appWidgetId);
            }
            catch (final RuntimeException e) {
                widgetLocation = null;
            }

            if (widgetLocation == null) {
                return;
            }

            final WeatherForecast forecast = AppResources.getCachedForecast(applicationContext, widgetLocation.toLocation());
            if (AppResources.isValid(forecast)) {
                //1. Update the widget view from the response
                updateWidget(applicationContext, new ForecastResult(context, widgetLocation, forecast, R.string.unable_to_get_forecast));
            }
            else {
                // With no forecast, the error view is shown only for widgets that follow the
                // current location. The job is rescheduled in every case.
                if (widgetLocation.hasNoLocation()) {
                    //2. Show the location error message
                    final LocationHelper locationHelper = new LocationHelper(applicationContext);
                    if (!locationHelper.hasLastLocation) {
                        updateWidget(applicationContext, new ForecastResult(context, widgetLocation, null, locationHelper.getErrorMessage(applicationContext)));
                    }
                }

                //3. Schedule the widget job
                WidgetJobService.scheduleWidgetJob(applicationContext);
            }
        }, true, "optionsChanged");
    }

    /**
     * Removes the passed {@param appWidgetIds} from the widget database.
     *
     * @param context The context
     * @param appWidgetIds An array with the IDs of the widget instances that were deleted
     */
    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        runAsync(() -> {
            try {
                final WidgetDaoBase daoBase = WidgetDatabase.getInstance(context).widgetDao();
                daoBase.deleteByIds(appWidgetIds);
                // Reads hasCurrentLocationWidgets only after the delete, so the stored flag
                // reflects the remaining widgets.
                AppPrefs.setWidgetsRequireLocation(daoBase.hasCurrentLocationWidgets());
            }
            catch (final RuntimeException ignored) {
            }
        }, true, "deleted");
    }

    /**
     * When no widgets remain in the database, cancels the widget jobs.
     *
     * @param context The current context
     */
    @Override
    public void onDisabled(Context context) {
        final Context applicationContext = context.getApplicationContext();
        runAsync(() -> {
            // Starts at -1 so that a failed count never equals 0. The jobs are cancelled only when
            // the count actually succeeds and returns 0.
            int widgetCount = -1;
            try {
                widgetCount = WidgetDatabase.getInstance(applicationContext).widgetDao().count();
            }
            catch (final RuntimeException ignored) {
            }

            if (widgetCount == 0) {
                WidgetJobService.cancelWidgetJob(applicationContext);
                PeriodicWidgetJobService.cancelWidgetJob(applicationContext);
            }
        }, true, "disabled");
    }

    /**
     * Initializes the preferences and schedules the periodic widget job.
     *
     * @param context The current context
     */
    @Override
    public void onEnabled(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        runAsync(() -> {
            AppPrefs.initPrefs(context);
            PeriodicWidgetJobService.scheduleWidgetJob(applicationContext);
        }, false, "enabled");
    }

    /**
     * Receive a broadcast that carries a list of widget updates, then refresh the associated widget with the data.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        final String action = intent == null ? null : intent.getAction();
        // Ignores any broadcast whose action differs or that has no "widgets" extra.
        if ("net.bravidex.darksky.WIDGET_FORECAST_UPDATED".equals(action) && intent.hasExtra("widgets")) {
            // The list is captured here and handed to the background task unchanged.
            final ArrayList<ForecastResult> widgets = intent.getParcelableArrayListExtra("widgets");
            if (!AppResources.isEmpty(widgets)) {
                final Context applicationContext = context.getApplicationContext();
                runAsync(() -> {
                    for (final ForecastResult forecastResult : widgets) {
                        updateWidget(applicationContext, forecastResult);
                    }
                }, false, "net.bravidex.darksky.WIDGET_FORECAST_UPDATED");
            }
        }
    }

    /**
     * A configured instance of the widget has been restored to the current device.
     *
     * @param context The context
     * @param oldWidgetIds The {@code appWidgetId}s of the widget instances being restored from
     * @param newWidgetIds The {@code appWidgetId} of the widget instances being restored to
     */
    @Override
    public void onRestored(Context context, final int[] oldWidgetIds, final int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);

        runAsync(() -> {
            try {
                final WidgetDaoBase widgetDao = WidgetDatabase.getInstance(context).widgetDao();
                // Old and new IDs are passed together as parallel arrays.
                widgetDao.updateValuesByIds(oldWidgetIds, newWidgetIds);
            }
            catch (final RuntimeException ignored) {
            }
        }, true, "restored");
    }

    /**
     * Updates the widgets from the cache and schedules the widget job.
     *
     * @param context The current context
     * @param appWidgetManager A WidgetManager
     * @param appWidgetIds The WidgetIds to update
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        final Context applicationContext = context.getApplicationContext();

        runAsync(() -> {
            //1. Send update event
            WidgetUpdateFromCacheService.sendUpdateFromCache(applicationContext, getClass(), appWidgetIds);

            //2. Schedule the widget job
            WidgetJobService.scheduleWidgetJob(applicationContext);
        }, false, "update");
    }

    /**
     * Returns the text alpha value.
     *
     * @param textColor the text colour.
     * @return the text alpha value.
     */
    public int getTextAlpha(final int textColor) {
        return AppResources.withAlpha(155, textColor);
    }

    /**
     * Builds the error message views when there is no forecast for the widget.
     *
     * @param context The context
     * @param forecastResult The result holding the widget configuration and the optional error message
     * @param pendingIntent The pending intent associated to the widget
     * @return the error message views.
     */
    public RemoteViews buildErrorViews(final Context context, final ForecastResult forecastResult, final PendingIntent pendingIntent) {
        final WidgetConfig widgetLocation = forecastResult.widget;
        final int textColor = widgetLocation.textColor;
        final RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_error);

        applyBackground(widgetView, widgetLocation);
        widgetView.setTextColor(R.id.widgetError, textColor);
        widgetView.setOnClickPendingIntent(R.id.widgetErrorLayout, pendingIntent);
        final String errorMessage = forecastResult.errorMessage;
        // A null message falls back to the generic "unable to get forecast" text.
        widgetView.setTextViewText(R.id.widgetError, (errorMessage == null) ? context.getString(R.string.unable_to_get_forecast) : errorMessage);
        // Only the error container is given the refresh click.
        applyRefreshButtons(context, widgetView, textColor, forecastResult, R.id.refresh_progress_bar_container);

        return widgetView;
    }

    /**
     * Updates the widget UI.
     *
     * @param context A Context
     * @param forecastResult The query results
     */
    public void updateWidget(final Context context, final ForecastResult forecastResult) {
        //Update the widget layout
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final Intent intent = new Intent(context, DarkSky.class);
        final int widgetId = forecastResult.getWidgetId();
        intent.putExtra("widget_id", widgetId);
        intent.putExtra("widget_location", forecastResult.widget.toLocation());

        // Adding widgetId to the request code gives each widget its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 300 + widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews views;
        if (AppResources.isValid(forecastResult.forecast)) {
            final Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            final int minWidgetWidth = options.getInt("appWidgetMinWidth");
            final int maxWidgetHeight = options.getInt("appWidgetMaxHeight");
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Two layouts are built only when the shorter screen side reaches the threshold
            // computed from density and 600.
            final boolean twoCols = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels) >= AppResources.scaleByDensity(displayMetrics.density, 600);

            // Portrait uses the minimum width and maximum height.
            views = buildWidgetViews(context, pendingIntent, minWidgetWidth, maxWidgetHeight, forecastResult);
            if (twoCols) {
                final int maxWidgetWidth = options.getInt("appWidgetMaxWidth");
                final int minWidgetHeight = options.getInt("appWidgetMinHeight");

                //Call it again with the max width and the min height for the landscape layout.
                final RemoteViews landscapeViews = buildWidgetViews(context, pendingIntent, maxWidgetWidth, minWidgetHeight, forecastResult);
                // Combines the landscape and portrait views, so the host picks a layout by
                // orientation.
                views = new RemoteViews(landscapeViews, views);
            }
        }
        else {
            views = buildErrorViews(context, forecastResult, pendingIntent);
        }

        // Update failures are swallowed, so one widget that cannot be updated does not stop the
        // caller's loop over several widgets.
        try {
            //Finished. Notify the widget manager.
            appWidgetManager.updateAppWidget(widgetId, views);
        }
        catch (final RuntimeException ignored) {
        }
    }

    /**
     * Applies the hourly/daily icon.
     *
     * @param context The context
     * @param views The RemoteViews builder
     * @param id The ImageView id to set the resource on
     * @param widgetLocation The Location definition associated to the widget
     * @param forecast The data point whose icon is shown
     * @param animated Whether the icon is animated
     * @param isDaytime Whether to use day icons; also picks the clear-day icon for partly cloudy nights
     */
    public void applyIcon(final Context context, final RemoteViews views, int id, final WidgetConfig widgetLocation, final DataPoint forecast, final boolean animated, final boolean isDaytime) {
        final int iconType = widgetLocation.iconType;
        // An iconType of 1 uses the untinted icon set, and a colour filter of 0 clears any earlier
        // tint.
        if (iconType == 1) {   //No tinting
            views.setImageViewResource(id, AppResources.getWeatherIcon(forecast, animated, isDaytime, "_widget").getResourceId(context));
            views.setInt(id, "setColorFilter", 0);
        }
        else {
            int resId;
            switch (forecast.icon) {
                case "clear-day":
                    resId = Drawables.vd_skycon_clear_day;
                    break;
                case "clear-night":
                    resId = Drawables.vd_skycon_clear_night;
                    break;
                case "rain":
                    resId = Drawables.vd_skycon_rain;
                    break;
                case "snow":
                    resId = Drawables.vd_skycon_snow;
                    break;
                case "sleet":
                    resId = Drawables.vd_skycon_sleet;
                    break;
                case "wind":
                    resId = Drawables.vd_skycon_wind;
                    break;
                case "fog":
                    resId = Drawables.vd_skycon_fog;
                    break;
                case "cloudy":
                    resId = Drawables.vd_skycon_cloudy;
                    break;
                case "partly-cloudy-day":
                    resId = Drawables.vd_skycon_partlycloudy_day;
                    break;
                case "partly-cloudy-night":
                    // When isDaytime is true, partly cloudy nights show the clear-day icon.
                    resId = isDaytime ? Drawables.vd_skycon_clear_day : Drawables.vd_skycon_partlycloudy_night;
                    break;
                // Unknown icon names fall back to the cloudy icon.
                default:
                    resId = Drawables.vd_skycon_cloudy;
                    break;
            }

            views.setImageViewResource(id, resId);
            // Tinted icons use the same colour as the text, which is taken from textColor.
            views.setInt(id, "setColorFilter", widgetLocation.textColor);
        }
    }

    /**
     * Apply background and its opacity.
     *
     * @param views The RemoteViews of the widget.
     * @param widgetLocation The Location definition associated to the widget
     */
    public void applyBackground(final RemoteViews views, final WidgetConfig widgetLocation) {
        final int opacity = widgetLocation.bgColor;
        // The bgColor field holds a full ARGB colour. RGB becomes the tint and alpha becomes the
        // image alpha separately, so the colour filter itself is always opaque.
        final int alpha = Color.alpha(opacity);
        final int red = Color.red(opacity);
        final int green = Color.green(opacity);
        final int blue = Color.blue(opacity);
        views.setInt(R.id.widget_background_image, "setColorFilter", Color.rgb(red, green, blue));
        views.setInt(R.id.widget_background_image, "setImageAlpha", alpha);
    }

    /**
     * Sets the refresh click events and tints the progress bars.
     *
     * @param context The context
     * @param views The RemoteViews of the widget.
     * @param textColor The text color value.
     * @param forecastResult The result the refresh intent is built for
     * @param refreshBarIds List with the IDs of the 'refresh progress bar button' views
     */
    public void applyRefreshButtons(final Context context, final RemoteViews views, final int textColor, final ForecastResult forecastResult, final int... refreshBarIds) {
        // Shows the static refresh icon tinted to the text colour and hides both animated bars,
        // putting the button back in its idle state.
        views.setInt(R.id.refresh_progress_bar_static, "setColorFilter", textColor);
        views.setViewVisibility(R.id.refresh_progress_bar_static, View.VISIBLE);
        views.setViewVisibility(R.id.refresh_progress_bar_white, View.GONE);
        views.setViewVisibility(R.id.refresh_progress_bar_black, View.GONE);
        int id;

        // A null array or an empty array both skip the click setup.
        if (refreshBarIds != null) {
            for (final int refreshBarId : refreshBarIds) {
                id = refreshBarId;
                // Each bar gets a refresh intent built from the same result and widget tag.
                views.setOnClickPendingIntent(id, ManualWidgetRefreshReceiver.createStartIntent(context, forecastResult, getWidgetTag()));
            }
        }
    }

    /**
     * Returns the refresh alpha value.
     *
     * @param textColor the text colour.
     * @return the refresh text alpha.
     */
    public int getRefreshAlpha(final int textColor) {
        return AppResources.withAlpha(50, textColor);
    }

    /**
     * Returns the location name associated to the widget, using the "current location" name if the
     * widget follows the current location and no address is known.
     *
     * @param context The context
     * @param widgetLocation The Location definition associated to the widget
     * @param toUpper Whether to convert the stored location name
     * @return the location name.
     */
    public String getLocationName(final Context context, final WidgetConfig widgetLocation, final boolean toUpper) {
        // Widgets that follow the current location use the last known address, or the generic
        // label when that address is empty.
        if (widgetLocation.hasNoLocation()) {
            final LocationHelper locationHelper = new LocationHelper(context);
            final String address2 = locationHelper.getAddress();
            return TextUtils.isEmpty(address2) ? context.getString(R.string.widget_current_location) : address2;
        }
        else {
            if (toUpper) {
                return AppResources.toUpperCase(widgetLocation.locationName);
            }
            else {
                return widgetLocation.locationName;
            }
        }
    }

    /**
     * Runs the runnable on a background executor and finishes the pending result afterwards.
     * If goAsync() returns no pending result and {@param forceBackground} is false, it runs directly instead.
     *
     * @param runnable The runnable to run
     * @param forceBackground Whether to use the background executor even without a pending result
     * @param tag Tag identifying this request
     */
    public final void runAsync(final Runnable runnable, final boolean forceBackground, final String tag) {
        // goAsync keeps the broadcast alive until finish is called on the returned result.
        final BroadcastReceiver.PendingResult result = goAsync();

        // The task goes to the executor when a pending result exists, or when forceBackground forces it
        // even without one.
        if (result != null || forceBackground) {
            AppResources.backgroundExecutor().execute(() -> {
                runnable.run();
                if (result != null) {
                    // Called after the runnable finishes, so the broadcast stays alive until the
                    // work is done. If the runnable throws, this line is never reached.
                    result.finish();
                }
                else {
                    // The exception is created but never thrown or logged, so it has no effect.
                    new Exception("goAsync() returned null PendingResult");
                }
            });
        }
        else {
            // Without a pending result and without forceBackground, the work runs on the calling
            // thread.
            runnable.run();
        }
    }
}
