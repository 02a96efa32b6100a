/*
 * Shared base of location-aware forecast jobs. onStartJob stores the job parameters that getJobTag
 * and finishJob read. A subclass then calls startWorker directly, or requests the last location
 * with this as listener, in which case onComplete saves any location before starting the worker.
 * doWork runs on AsyncTask's thread pool and should end with finishJob. The ForecastFilter methods
 * decide when a cached forecast is too old or too far away.
 */
package app.jobs;

import app.cache.AppPrefs;
import app.cache.LocationHelper;
import app.data.forecast.GeoPlace;
import app.data.forecast.WeatherForecast;
import app.filter.ForecastFilter;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Base of the forecast jobs: a subclass starts in onStartJob, either at once (startWorker) or
 * after asking locationClient for the last location with this as listener. doWork then runs off
 * the main thread and ends with finishJob. As a ForecastFilter it reloads forecasts that are over
 * 30 minutes old or more than 250 m away.
 */
public abstract class LocationJobService extends JobService implements OnCompleteListener<Location>, ForecastFilter {
    public FusedLocationProviderClient locationClient;
    public JobParameters params;

    public static JobInfo.Builder buildJobInfo(Context context, int id, Class<?> service) {
        // Every job built here needs some network connection before it runs.
        return new JobInfo.Builder(id, new ComponentName(context, service)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    }

    public String getJobTag() {
        // For example, job 7 gives "job 7", and before onStartJob the tag is "job -1".
        return "job " + (params == null ? -1 : params.getJobId());
    }

    public abstract void doWork();

    /** The notification place, or the last known location when the current location is followed. */
    public GeoPlace getNotificationPlace() {
        GeoPlace place = AppPrefs.getNotificationLocation();
        // A null or 0,0 notification place means the current location is followed, so the saved
        // location from LocationHelper is used instead.
        return GeoPlace.isEmpty(place) ? new LocationHelper(getApplicationContext()).getSavedLocation() : place;
    }

    public void startWorker() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(this::doWork);
    }

    public void finishJob(boolean reschedule) {
        // Does nothing until onStartJob has stored the parameters.
        if (params != null) jobFinished(params, reschedule);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        this.params = params;
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the scheduler not to retry this run after it is stopped.
        return false;
    }

    /** The last location, when known, is stored for the forecast fetch; the work runs either way. */
    @Override
    public void onComplete(Task<Location> task) {
        // A failed request and a null location are treated alike: the worker still starts, and any
        // location stored earlier stays in place.
        Location location = task.isSuccessful() ? task.getResult() : null;
        if (location != null) AppPrefs.setLastLocation(location.getLatitude(), location.getLongitude());
        startWorker();
    }

    @Override
    public boolean needsReload(WeatherForecast forecast, double latitude, double longitude) {
        // An unusable forecast always reloads, and so does one older than 30 minutes, checked
        // before distance. For example, a forecast 31 minutes old reloads even at the same spot.
        if (!isUsable(forecast) || forecast.getAgeMillis() > 30 * 60000L) return true;
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, forecast.latitude, forecast.longitude, distance);
        // distanceBetween writes metres into distance[0]. For example, a forecast 300 m away
        // reloads, while one 200 m away does not.
        return distance[0] > 250;
    }

    @Override
    public boolean isUsable(WeatherForecast forecast) {
        return forecast != null && forecast.currently != null;
    }
}
