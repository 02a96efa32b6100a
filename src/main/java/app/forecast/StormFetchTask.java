/*
 * Background fetch of the storm list. doInBackground requests the storms path and parses each
 * entry into a GeoPlace typed INTERESTING_STORM_LOCATION. onPostExecute then posts the array as a
 * sticky event. needsRefresh lets callers skip a fetch within the debug storm interval, and only a
 * successful parse resets that clock.
 */
package app.forecast;

import app.data.LayerArrayHolder;
import app.data.forecast.GeoPlace;
import app.net.FetchResult;
import app.net.ForecastApi;

import android.os.AsyncTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

import net.bravidex.darksky.DarkSkyApp;

/**
 * Fetches the interesting storms ({"storms":[{"latitude","longitude","city"}]}) from the forecast
 * server and posts them as a sticky LayerArrayHolder of places.
 */
public class StormFetchTask extends AsyncTask<Void, Void, GeoPlace[]> {
    /**
     * Stays 0 until the first success, so needsRefresh is true at first.
     */
    public static long lastFetchTime;

    /** True once the debug storm update interval has passed since the last fetch. */
    public static boolean needsRefresh() {
        // For example, an interval of 15 minutes is 900000 ms, so a fetch made 10 minutes ago is
        // still fresh.
        return System.currentTimeMillis() - lastFetchTime > DarkSkyApp.getDebugSettings().getStormUpdateMinutes() * 60000L;
    }

    @Override
    public GeoPlace[] doInBackground(Void... params) {
        FetchResult r = ForecastApi.fetch(DarkSkyApp.getDebugSettings().getForecastUrl() + "/storms", 0, Locale.getDefault().toLanguageTag(), "storms", true, 0);
        // Any status other than 200, or a body that is not a string, gives null and no event.
        if (r.statusCode != 200 || !(r.body instanceof String)) return null;
        try {
            JSONArray storms = new JSONObject((String) r.body).getJSONArray("storms");
            GeoPlace[] places = new GeoPlace[storms.length()];
            for (int i = 0; i < places.length; i++) {
                JSONObject s = storms.getJSONObject(i);
                // A storm without a city gets an empty name from optString, and index i keeps the
                // server's order. A missing latitude or longitude throws and drops the whole list.
                places[i] = new GeoPlace(s.optString("city"), s.getDouble("latitude"), s.getDouble("longitude"), i);
                places[i].type = GeoPlace.LocationType.INTERESTING_STORM_LOCATION;
            }
            return places;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onPostExecute(GeoPlace[] places) {
        if (places != null) {
            lastFetchTime = System.currentTimeMillis();
            // Posted sticky so subscribers that register later still receive the latest list.
            EventBus.getDefault().postSticky(new LayerArrayHolder(places));
        }
    }
}
