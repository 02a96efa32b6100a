/*
 * Produces a StringPair on a background thread through createResult, optionally stores its second
 * value in app preferences as the last locality, and passes the pair on the main thread to a
 * callback held only weakly, so the task never keeps its caller alive.
 */
package app.tasks;

import app.data.forecast.StringPair;
import app.cache.AppPrefs;

import android.app.Application;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class LocationLookupTask extends AsyncTask<Void, Integer, StringPair> {

    static final String PREF_LAST_LOCALITY = "last_location_locality";

    public interface ResultCallback {
        void onResult(StringPair result);
    }

    public final Application application;
    public final double latitude;
    public final double longitude;
    public final boolean saveLocality;
    /**
     * If the callback is garbage-collected before the task finishes, onPostExecute finds null and
     * the result is dropped.
     */
    public final WeakReference<ResultCallback> callback;

    public LocationLookupTask(Application application, double latitude, double longitude,
                       boolean saveLocality, ResultCallback callback) {
        this.application = application;
        this.latitude = latitude;
        this.longitude = longitude;
        this.saveLocality = saveLocality;
        this.callback = new WeakReference<>(callback);
    }

    public static StringPair createResult() {
        return new StringPair();
    }

    @Override
    public StringPair doInBackground(Void... args) {
        StringPair result = createResult();
        // The preference is written on the worker thread, before the result reaches the callback.
        if(saveLocality) {
            AppPrefs.putString(PREF_LAST_LOCALITY, result.second);
        }
        return result;
    }

    @Override
    public void onPostExecute(StringPair result) {
        super.onPostExecute(result);
        ResultCallback cb = callback.get();
        if(cb != null) {
            cb.onResult(result);
        }
    }
}
