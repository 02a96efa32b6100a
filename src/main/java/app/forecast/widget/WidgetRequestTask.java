/*
 * Saves a widget's settings and delivers its first forecast. The task creates a WidgetConfig, or
 * updates the one it was given, and upserts it into the widget database. It then fetches a
 * forecast, acting as its own ForecastFilter, and broadcasts a single ForecastResult to the
 * widget's component. When the location is unknown and there is no last location, it broadcasts an
 * error result instead. onPostExecute notifies the weakly held callback.
 */
package app.forecast.widget;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;

import app.cache.AppPrefs;
import app.cache.ForecastResult;
import app.cache.LocationHelper;
import app.data.forecast.GeoPlace;
import app.data.forecast.WeatherForecast;
import app.filter.ForecastFilter;
import app.filter.ForecastItem;
import app.forecast.model.WidgetConfig;

import app.util.AppResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.bravidex.darksky.database.WidgetDatabase;
import net.bravidex.darksky.receivers.AlarmReceiver;

public class WidgetRequestTask extends AsyncTask<Void, Void, Void> implements ForecastFilter {
	public final ComponentName componentName;
	public final int widgetId;
    public final GeoPlace location;
	/**
	 * It is null when the id-based constructor is used, and doInBackground then builds it.
	 */
	public WidgetConfig widgetRecord;
	public final Application application;
	public final int subtype, iconType, textColor, bgColor;
	public final boolean useFeelsLike;
	public final WeakReference<WidgetCallback> callback;

	public WidgetRequestTask(Application context, WidgetConfig record, GeoPlace location, int subtype, int iconType, int bgColor, int textColor, boolean useFeelsLike, WidgetCallback callback) {
        this.application = context;
		this.widgetRecord = record;
		this.widgetId = record.widgetId;
		this.location = location;
		this.componentName = new ComponentName(context, record.getWidgetClass());
		this.subtype = subtype;
		this.iconType = iconType;
		this.bgColor = bgColor;
		this.textColor = textColor;
		this.useFeelsLike = useFeelsLike;
		this.callback = new WeakReference<>(callback);
	}

	/**
	 * Used when no record exists yet; the record is built from these values in doInBackground.
	 */
	public WidgetRequestTask(Application context, int widgetId, ComponentName className, GeoPlace location, int subtype, int iconType, int bgColor, int textColor, boolean useFeelsLike, WidgetCallback callback) {
        this.application = context;
        this.widgetRecord = null;
        this.widgetId = widgetId;
        this.location = location;
		this.componentName = className;
		this.subtype = subtype;
		this.iconType = iconType;
		this.bgColor = bgColor;
		this.textColor = textColor;
		this.useFeelsLike = useFeelsLike;
		this.callback = new WeakReference<>(callback);
	}

	public Void doInBackground(Void... voids) {
		boolean isLocationUnknown = GeoPlace.isEmpty(location);
		if (isLocationUnknown) {
			// Records that at least one widget depends on the device location.
			AppPrefs.setWidgetsRequireLocation(true);
		}

		if (widgetRecord == null) {
			widgetRecord = new WidgetConfig(application, componentName, widgetId, subtype, iconType, location, bgColor, textColor, useFeelsLike);
        } else {
			widgetRecord.setLocation(location);
			widgetRecord.textColor = textColor;
			widgetRecord.bgColor = bgColor;
			widgetRecord.iconType = iconType;
			widgetRecord.subtype = subtype;
			// The record stores the flag as an int, 1 or 0.
			widgetRecord.useFeelsLike = useFeelsLike ? 1 : 0;
		}

		try {
			// A database failure is ignored, and the forecast is still fetched and broadcast.
			WidgetDatabase.getInstance(application).widgetDao().upsert(widgetRecord);
		} catch (RuntimeException e) {
		}

		ForecastResult result;
		LocationHelper locationHelper;

		// The LocationHelper is created only when the location is unknown; the short circuit skips
		// the assignment otherwise.
		if (isLocationUnknown && !(locationHelper = new LocationHelper(application)).hasLastLocation) {
			result = new ForecastResult(application, widgetRecord, null, locationHelper.getErrorMessage(application));
		} else {
			ForecastItem forecastItem = AppResources.fetchForecastItem(application, location, "widget", this);

			// A cancelled task returns without broadcasting.
			if (isCancelled()) {
				return null;
			} else {
				result = new ForecastResult(application, widgetRecord, forecastItem.forecast);

				// Only a usable forecast, on widget classes accepted by the check, reschedules the
				// update alarm.
				if (forecastItem.usable && AppResources.needsFrequentUpdates(componentName)) {
					AlarmReceiver.schedule(application, AppResources.getUpdateMinutes(forecastItem.forecast));
				}
			}
		}

		if (application != null && !isCancelled()) {
			ArrayList<ForecastResult> results = new ArrayList<>();
			results.add(result);

			Intent intent = new Intent("net.bravidex.darksky.WIDGET_FORECAST_UPDATED");
			// The component is set explicitly, so only this widget's provider class receives the
			// broadcast.
			intent.setComponent(componentName);
			intent.putParcelableArrayListExtra("widgets", results);
			application.sendBroadcast(intent);
		}

		return null;
	}

	@Override
	public void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		WidgetCallback widgetCallback = callback.get();

		if (widgetCallback != null) {
			widgetCallback.onFinished();
		}
	}

	@Override
	public boolean needsReload(WeatherForecast forecast, double latitude, double longitude) {
		// A forecast is reloaded exactly when isUsable would reject it, so a kept forecast is
		// always usable.
		return !AppResources.isFresh(forecast, componentName);
	}

	@Override
	public boolean isUsable(WeatherForecast forecast) {
		return AppResources.isFresh(forecast, componentName);
	}

	public interface WidgetCallback {
		void onFinished();
	}
}
