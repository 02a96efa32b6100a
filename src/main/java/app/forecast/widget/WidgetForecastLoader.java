/*
 * Refreshes a list of widget records in two passes. The first pass sorts them by latitude and
 * loads one forecast per run of adjacent identical locations, using the filter or database lookup
 * chosen by mode, and caches it by GeoPlace. The second pass sorts by widget class, builds one
 * ForecastResult per widget and sends one broadcast per class. It also tracks the shortest update
 * interval, or -1 once any forecast is not fresh, and can schedule the alarm with it. Between
 * steps it polls a weakly held CancelCheck.
 */
package app.forecast.widget;

import android.content.Context;
import android.content.Intent;

import app.cache.ForecastResult;
import app.cache.LocationHelper;
import app.data.forecast.GeoPlace;
import app.data.forecast.WeatherForecast;
import app.forecast.model.LocationEntry;
import app.forecast.model.WidgetConfig;
import app.forecast.sort.ByLatitudeComparator;
import app.forecast.sort.ByTypeComparator;

import app.util.AppResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.bravidex.darksky.database.AppDatabase;
import net.bravidex.darksky.receivers.AlarmReceiver;

public class WidgetForecastLoader {
	public final Context context;
	public final List<WidgetConfig> records;
	public final LocationHelper locationHelper;
	public final WeakReference<CancelCheck> callback;
	public final int mode;
	/**
	 * Filled in the first pass and read in the second; lookups depend on GeoPlace equality and
	 * hashing.
	 */
	public HashMap<GeoPlace, WeatherForecast> forecastCache = new HashMap<>();
	/**
	 * Once set to true it is never cleared, so later isAborted calls keep returning true.
	 */
	public boolean aborted = false;
	/**
	 * Starts at one hour and only decreases: it becomes the smallest interval among fresh
	 * forecasts, or -1. WidgetRefreshTask reads a negative value as an error.
	 */
	public int intervalMs = 3600000;

	public static WidgetForecastLoader forWidgets(Context context, CancelCheck callback) {
		List<WidgetConfig> records = AppResources.loadWidgets(context);
		// Mode 0 selects the ConditionalForecastFilter branch in refreshWidgets.
		return new WidgetForecastLoader(context, records, 0, callback);
	}

	public WidgetForecastLoader(Context context, List<WidgetConfig> records, int mode, CancelCheck callback) {
		this.context = context;
		this.records = records;
		this.mode = mode;
		this.locationHelper = new LocationHelper(context);
		this.callback = new WeakReference<>(callback);
	}

	public void refreshWidgets(boolean updateAlarm) {
		if (AppResources.isEmpty(records)) { return; }

		Collections.sort(records, new ByLatitudeComparator());

		// Load the forecast once for each distinct location
		for (int i = 0; i < records.size(); i++) {
			WidgetConfig record = records.get(i);
			GeoPlace location = record.toLocation();
			WeatherForecast forecast = null;

			if (i != records.size() - 1) {
				GeoPlace nextLocation = records.get(i + 1).toLocation();

				// A skipped record adds nothing to the cache; the last record of the run stores
				// the shared forecast under the same key.
				if (GeoPlace.isSameAs(location, nextLocation)) {
					continue;
				}
			}

			// A widget without its own location needs a last known location; otherwise forecast
			// stays null.
			if (!record.hasNoLocation() || locationHelper.hasLastLocation) {
				switch (mode) {
					case 1:
						Class widgetClass = record.getWidgetClass();
						forecast = AppResources.fetchForecastItem(context, record.toLocation(), "widget", new OldForecastFilter(this, widgetClass)).forecast;
						break;
					case 2:
						// Only use the forecast already stored in the database
						LocationEntry row = null;
						String key = LocationEntry.keyOf(record.toLocation());

						try {
							row = AppDatabase.getInstance(context).forecastDao().findByKey(key);
						} catch (RuntimeException e) {
						}

						if (row != null) {
							// The cached row holds the forecast as JSON text, which is parsed back
							// here.
							forecast = new WeatherForecast(row.json);
						}
						break;
					case 3:
						widgetClass = record.getWidgetClass();
						forecast = AppResources.fetchForecastItem(context, record.toLocation(), "widget", new StaleForecastFilter(this, widgetClass)).forecast;
						break;
					default:
						widgetClass = record.getWidgetClass();
						forecast = AppResources.fetchForecastItem(context, record.toLocation(), "widget", new ConditionalForecastFilter(this, widgetClass)).forecast;
				}
			}

			// Null forecasts are stored too, so the second pass finds the entry either way.
			forecastCache.put(location, forecast);
			if (isAborted()) { break; }
		}

		if (isAborted()) { return; }
		Collections.sort(records, new ByTypeComparator());
		ArrayList<ForecastResult> results = new ArrayList<>();

		// Send one broadcast per widget class
        for (int i = 0; i < records.size(); i++) {
			WidgetConfig record = records.get(i);
			Class widgetClass = record.getWidgetClass();
			GeoPlace location = record.toLocation();
			WeatherForecast forecast = forecastCache.get(location);
			boolean forecastUsed = AppResources.isFresh(forecast, widgetClass);

			// In mode 2 only widgets with a fresh stored forecast get a result; every other mode
			// sends stale or null forecasts along with an error id.
			if (mode != 2 || forecastUsed) {
				// -1 means no error message for widgets that carry their own location.
				int errorId = record.hasNoLocation() ? locationHelper.getErrorMessage(context) : -1;
				results.add(new ForecastResult(context, record, forecast, errorId));
			}

			if (forecastUsed) {
				// Intervals 1800000 and 900000 give 900000. After a -1, Math.min keeps -1 against
				// any positive interval.
				intervalMs = Math.min(intervalMs, AppResources.getUpdateInterval(forecast, widgetClass));
			} else {
				intervalMs = -1;
			}

			// Records of one class are expected to be adjacent after the type sort, so results
			// accumulate until the last record of the run triggers the broadcast.
			if (i != records.size() - 1 && widgetClass == records.get(i + 1).getWidgetClass()) {
				continue;
			}

			Intent intent = new Intent("net.bravidex.darksky.WIDGET_FORECAST_UPDATED");
			intent.setClass(context, widgetClass);
			intent.putParcelableArrayListExtra("widgets", results);

			try {
				context.sendBroadcast(intent);
			} catch (RuntimeException ignored) { }

			// a fresh list: an intent delivered in-process (Robolectric) still holds this one
			results = new ArrayList<>();
			if (isAborted()) { break; }
		}

		if (updateAlarm) {
			// intervalMs may be -1 here when any forecast was not fresh.
			AlarmReceiver.schedule(context, intervalMs);
		}
	}

	/**
	 * A collected callback counts as cancellation, as does a callback that reports it is
	 * cancelled.
	 */
	public final boolean isAborted() {
		CancelCheck handler = callback.get();

		if (handler == null || handler.isCancelled()) {
			aborted = true;
		}

		return aborted;
	}

	public interface CancelCheck {
		boolean isCancelled();
	}
}
