/*
 * Holds the coordinates, an optional day and timezone, and a tag, then builds the Forecast in
 * doInBackground, choosing the day constructor only when a time was given.
 */
package net.bravidex.darksky.tasks;

import android.os.AsyncTask;

import java.util.Date;

import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.util.DLog;

/** Fetches a forecast off the main thread (for a day when a time is given); null on failure. Callers take it in onPostExecute. */
public class GetForecastTask extends AsyncTask<Void, Void, Forecast> {
    private final double latitude, longitude;
    private final Date time;
    private final String timezone, tag;

    public GetForecastTask(double latitude, double longitude, String tag) {
        // Null time and timezone select the current forecast rather than a given day.
        this(latitude, longitude, null, null, tag);
    }

    public GetForecastTask(double latitude, double longitude, Date time, String timezone, String tag) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.timezone = timezone;
        this.tag = tag;
    }

    @Override
    protected Forecast doInBackground(Void... params) {
        try {
            return time == null ? new Forecast(latitude, longitude, tag) : new Forecast(latitude, longitude, time, timezone, tag);
        } catch (Exception e) {
            DLog.e("GetForecastTask", "doInBackground", e);
            return null;
        }
    }
}
