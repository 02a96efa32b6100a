/*
 * Performs a user-triggered refresh of one widget. It swaps the static refresh icon for a spinning
 * bar whose shade depends on the text colour, and makes tapping the bar send a stop intent. It
 * then refreshes, through WidgetForecastLoader mode 1, every widget that shares this widget's
 * location, restores the icon and shows a toast on error. The broadcast's PendingResult is
 * finished exactly once, either by the task or by a five-second timeout, guarded by the finished
 * flag under a lock on the task.
 */
package app.forecast.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import app.cache.ForecastResult;
import app.cache.LocationHelper;
import app.alarm.WidgetDaoBase;
import app.forecast.model.WidgetConfig;

import app.util.AppResources;

import java.util.ArrayList;
import java.util.List;

import net.bravidex.darksky.R;
import net.bravidex.darksky.database.WidgetDatabase;
import net.bravidex.darksky.receivers.ManualWidgetRefreshReceiver;

public class WidgetRefreshTask extends AsyncTask<Void, Void, Void> implements WidgetForecastLoader.CancelCheck {
	public final int errorMessageId;
	@SuppressLint("StaticFieldLeak")
	public final Context context;
	public final ForecastResult widget;
	public final BroadcastReceiver.PendingResult pendingResult;
	public final String widgetTag;
	public final Handler handler;
	public final Runnable timeoutTask;
	/**
	 * Guarded by synchronized(this) in both the timeout and doInBackground, so
	 * pendingResult.finish() runs once.
	 */
	public boolean finished = false;

	public WidgetRefreshTask(Context context, ForecastResult widget, String widgetTag, BroadcastReceiver.PendingResult pendingResult) {
		this.context = context;
		this.widget = widget;
		this.widgetTag = widgetTag;
		this.pendingResult = pendingResult;

		// The error message id is looked up in the constructor, not when the toast is shown.
		errorMessageId = new LocationHelper(context).getErrorMessage(context);

		// new Handler() binds to the calling thread's Looper, so the constructor must run on a
		// thread that has one; the timeout fires there.
		handler = new Handler();
        timeoutTask = () -> {
            synchronized (this) {
                if (getStatus() != Status.FINISHED && !finished) {
                    finished = true;
                    // Cancelling makes the loader stop, because this task is the loader's
                    // CancelCheck and isAborted polls isCancelled.
                    cancel(true);
                    pendingResult.finish();
                }
            }
        };
		// Give up on the refresh after five seconds
		handler.postDelayed(timeoutTask, 5000);
	}

	public Void doInBackground(Void... voids) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int layoutId = AppResources.getWidgetLayout(widgetTag);
		RemoteViews remoteViews = null;

		if (layoutId != -1) {
			remoteViews = new RemoteViews(context.getPackageName(), layoutId);
			int textColor = widget.widget.textColor;
			int foregroundId = 0;

			// White text gives 1.0 and picks the white bar; mid grey 0x808080 gives 128/255 ≈
			// 0.502, which also picks white; black gives 0.
			float relativeLuminance = (0.299f*Color.red(textColor) + 0.587f*Color.green(textColor) + 0.114f*Color.blue(textColor)) / 255f;

			if (relativeLuminance > 0.5f) {
				foregroundId = R.id.refresh_progress_bar_white;
			} else {
				foregroundId = R.id.refresh_progress_bar_black;
			}

			remoteViews.setViewVisibility(R.id.refresh_progress_bar_static, View.GONE);
			// Max 100, progress 100 and indeterminate true make the bar spin instead of showing a
			// fixed level.
			remoteViews.setProgressBar(foregroundId, 100, 100, true);
			remoteViews.setViewVisibility(foregroundId, View.VISIBLE);

			PendingIntent pendingIntent = ManualWidgetRefreshReceiver.createStopIntent(context, widget, widgetTag);
			remoteViews.setOnClickPendingIntent(foregroundId, pendingIntent);
			// A partial update changes only these views and leaves the rest of the widget's layout
			// as it is.
			manager.partiallyUpdateAppWidget(widget.getWidgetId(), remoteViews);
		}

		// Skips the work when the timeout has already cancelled the task.
		if (!isCancelled()) {
			List<WidgetConfig> records;

			// Refresh every widget that shows the same location as this one
			try {
				WidgetDaoBase widgetDao = WidgetDatabase.getInstance(context).widgetDao();
				WidgetConfig record = widgetDao.findById(widget.getWidgetId());
				// An unknown widget id gives no records. A widget without its own location brings
				// in every location-type-0 widget. Otherwise all widgets at the same coordinates
				// are refreshed.
				records = record == null ? new ArrayList<>() : record.hasNoLocation() ? widgetDao.findByLocationType(0) : widgetDao.findByCoordinates(record.latitude.doubleValue(), record.longitude.doubleValue());
			} catch (RuntimeException e) {
				records = new ArrayList<>();
			}

			WidgetForecastLoader loader = new WidgetForecastLoader(context, records, 1, this);
			loader.refreshWidgets(true);
			// With an empty record list refreshWidgets returns early, intervalMs stays at one
			// hour, and no error is reported.
			boolean error = loader.intervalMs < 0;

			if (remoteViews != null) {
				remoteViews.setViewVisibility(R.id.refresh_progress_bar_black, View.GONE);
				remoteViews.setViewVisibility(R.id.refresh_progress_bar_white, View.GONE);
				remoteViews.setViewVisibility(R.id.refresh_progress_bar_static, View.VISIBLE);
				manager.partiallyUpdateAppWidget(widget.getWidgetId(), remoteViews);
			}

			if (error) {
				Looper looper = Looper.getMainLooper();

				if (looper != null) {
					// Toasts must be shown from the main thread, so the message is posted to its
					// Looper.
					new Handler(looper).post(() -> {
						int messageId = (widget.followsCurrentLocation() ? errorMessageId : R.string.unable_to_get_forecast);
						Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
                    });
				}
			}

			// The timeout is removed before finishing, although the finished flag still covers the
			// case where it has already run.
			handler.removeCallbacks(timeoutTask);

			synchronized (this) {
				if (!finished) {
					finished = true;
					pendingResult.finish();
				}
			}
		}

		return null;
	}
}
