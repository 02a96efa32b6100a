/*
 * A forecast page that follows the device location instead of a fixed place. Locations come from
 * the shared tracker in setLocation and from sticky LocationReading events, and the first fix or a
 * cached reading triggers a forecast load. Each shown forecast is re-posted as a sticky DataHolder
 * event. The address line carries a location icon, and the view's context is cast to Activity and
 * to DarkSky, so it must be hosted by that activity.
 */
package app.ui.timeline;

import app.data.DataHolder;
import app.data.LocationReading;
import app.data.forecast.GeoPlace;
import app.data.forecast.StringPair;
import app.data.forecast.WeatherForecast;
import app.util.AppResources;
import app.view.IconSpan;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import net.bravidex.common.listeners.ALocationTracker;
import net.bravidex.darksky.DarkSky;
import net.bravidex.darksky.R;
import net.bravidex.darksky.listeners.LocationTracker;

public class LocationForecastView extends ForecastView {
  
  public LocationForecastView(Context context) {
    super(context);
  }

  @Override
  public void setLocation(GeoPlace location, boolean saved) {
    ALocationTracker tracker = LocationTracker.getInstance(
        ((Activity) getContext()).getApplication()
    );

    // Connecting here makes location readings start even if nothing connected the tracker earlier.
    if (!tracker.isTracking()) {
      tracker.connect();
    }

    Location mostRecent = tracker.getLocation();
    if (mostRecent != null) {
      this.location = new GeoPlace(
          resolveAddress(getContext(), tracker.getCacheInfo()),
          mostRecent.getLatitude(), mostRecent.getLongitude()
      );
      // The cache key is derived from the new place, so forecasts are cached per resolved
      // location.
      this.cacheKey = AppResources.getCacheKey(this.location);
      setAddress(this.location.name);
    }
  }

  @Override
  public void showForecast(WeatherForecast forecast) {
    super.showForecast(forecast);
    // Posting it sticky lets subscribers that register later still get the latest forecast.
    EventBus.getDefault().postSticky(new DataHolder(forecast));
  }

  @Override
  public boolean isLoadBlocked() {
    // Loading is blocked only before any location or forecast exists and while the tracker reports
    // itself unavailable; the location error is shown in that case.
    if (location == null && forecast == null && getContext() != null) {
      ALocationTracker tracker = LocationTracker.getInstance(
          ((Activity) getContext()).getApplication()
      );
      if (!tracker.isAvailable()) {
        showError(ErrorView.ErrorType.LOCATION_ERROR);
        return true;
      }
    }

    return false;
  }

  /**
   * Because the subscription is sticky, the last reading is delivered right after registration as
   * well as on later changes.
   */
  @Subscribe(sticky = true)
  public void onLocationChanged(LocationReading locationReading) {
    if (locationReading.location != null) {
      boolean isFirstLoad = location == null;
      location = new GeoPlace(
          resolveAddress(getContext(), locationReading.reading),
          locationReading.location == null ? 0d : locationReading.location.getLatitude(),
          locationReading.location == null ? 0d : locationReading.location.getLongitude()
      );

      // Later non-cached readings only refresh the place and address and do not reload the
      // forecast.
      if (isFirstLoad || locationReading.cached) {
        cacheKey = AppResources.getCacheKey(location);
        // Assumes the view's context is the DarkSky activity.
        DarkSky activity = (DarkSky) getContext();
        if (activity != null && activity.shouldLoadForecast()) {
          loadForecast(1);
        }
      }

      setAddress(location.name);

    } else if (forecast == null && getContext() != null) {
      new Handler().postDelayed(() -> {
        if (getContext() != null && location == null) {
          if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
          }
          Toast.makeText(
              getContext(), R.string.unable_to_get_location, Toast.LENGTH_LONG
          ).show();
        }
      }, 500);
    }
  }

  @Override
  public void setAddress(String address) {
    if (addressView != null) {
      IconSpan iconSpan = new IconSpan(
          getContext(), R.drawable.vd_near_me
      );
      iconSpan.verticalDivisor = 2;
      SpannableString spannableString =
          new SpannableString("  " + address);
      spannableString.setSpan(iconSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      addressView.setText(spannableString);
    }
  }

  @Override
  public void init(Context context) {
    super.init(context);

    // Leaves an existing address in place and otherwise shows the current-location title as a
    // placeholder.
    if (TextUtils.isEmpty(addressView.getText())) {
      setAddress(getResources().getString(R.string.current_location_title));
    }
  }

  /**
   * Returns the first non-empty entry of the pair, trying first and then second, and falls back to
   * the current-location title when the pair is null or both entries are empty.
   */
  public final String resolveAddress(Context context, StringPair stringPair) {
    if (stringPair == null) {
      return context.getString(R.string.current_location_title);
    } else if (TextUtils.isEmpty(stringPair.first)) {
      if (TextUtils.isEmpty(stringPair.second)) {
        return context.getString(R.string.current_location_title);
      } else {
        return stringPair.second;
      }
    } else {
      return stringPair.first;
    }
  }
  
}
