/*
 * Builds the tab host on a fresh start, or finds it again by tag after recreation, and ties the
 * location tracker to the activity lifecycle. Launches from a widget or an alert notification, and
 * a granted location permission, all go through navigateTo, which clears the screens over the tabs
 * and selects the first tab. Each then posts a sticky event naming the place to show. The activity
 * also answers map queries for the center, the time zone and whether location can be used, reading
 * the current forecast page first and falling back to the saved location or the device time zone.
 */
package net.bravidex.darksky;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.mousebird.maply.Point2d;

import java.util.List;
import java.util.TimeZone;

import app.base.BaseActivity;
import app.cache.AppPrefs;
import app.cache.LocationHelper;
import app.data.CurrentLocationEvent;
import app.data.LayerFlagsHolder;
import app.data.forecast.GeoPlace;
import app.data.forecast.LocationPermissions;
import app.data.forecast.WeatherForecast;
import app.debug.TabsFragment;
import app.debug.ViewCacheFragment;
import app.debug.WhatsNewFragment;
import app.map.LocationInfo;
import app.util.AppResources;

import net.bravidex.darksky.listeners.LocationTracker;

import org.greenrobot.eventbus.EventBus;

/**
 * The launcher: hosts the tabs (forecast, map, alerts, report); search, settings and the other
 * screens open over them and leave through the back stack.
 */
public class DarkSky extends BaseActivity implements LocationInfo {

    /**
     * Assigned only in onCreate, either newly built or looked up by the "TabsFragment" tag; the
     * lookup can return null, so every reader checks it first.
     */
    public TabsFragment tabsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(LocationTracker.getInstance(getApplication()));
        // After recreation the fragment manager restores the tabs itself, so adding them again
        // here would stack a second copy.
        if (savedInstanceState == null) {
            tabsFragment = new TabsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, tabsFragment, "TabsFragment").commit();
            if (DarkSkyApp.upgraded) {
                // The flag is cleared before the screen is shown, so a later fresh onCreate in the
                // same process does not show What's New again.
                DarkSkyApp.upgraded = false;
                AppResources.showFragment(this, new WhatsNewFragment(), "WhatsNewFragment", false, false, 24);
            }
            new LocationPermissions(this).requestPermissions(this, false);
        } else {
            tabsFragment = (TabsFragment) getSupportFragmentManager().findFragmentByTag("TabsFragment");
        }
        // a widget opens the app on its place; a severe-weather notification on the alert of its place
        GeoPlace widgetPlace = savedInstanceState == null ? getIntent().getParcelableExtra("widget_location") : null;
        // The widget extra wins over the alert extra, and both are skipped on restore, so a
        // rotation does not navigate a second time.
        if (widgetPlace != null) {
            selectLocation(widgetPlace, false);
        } else if (savedInstanceState == null && getIntent().getBooleanExtra("severe_weather_alert_extra", false)) {
            GeoPlace place = AppPrefs.getNotificationLocation();
            if (GeoPlace.isCurrentLocation(place)) {
                selectCurrentLocation(true);
            } else {
                selectLocation(place, true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // the screen on top may consume the back press (close a menu, a day, return to a tab)
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Walks from the most recently added fragment down; only the topmost visible
        // ViewCacheFragment is asked, and the break keeps lower ones from seeing the same press.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof ViewCacheFragment && f.isVisible()) {
                if (((ViewCacheFragment) f).handleBackPressed()) {
                    return;
                }
                break;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // LocationPermissions asks under 3333 (3334 with background access)
        if ((requestCode == 3333 || requestCode == 3334) && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first result is checked; with a single location permission granted, the
            // tracker connects and the forecast switches to the current location.
            LocationTracker.getInstance(getApplication()).connect();
            selectCurrentLocation(false);
        }
    }

    @Override
    public void refreshAfterSubscription() {
        // the tabs read the subscription when they are built
        recreate();
    }

    public void navigateTo(int tab) {
        // the screens opened over the tabs close
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Null after a restore whose tag lookup failed; the back stack is still cleared.
        if (tabsFragment != null) {
            TabsFragment.selectTab(tabsFragment, tab);
        }
    }

    public void showNotificationSettings() {
        navigateTo(2);
    }

    public void selectLocation(GeoPlace place, boolean showTip) {
        navigateTo(0);
        // Sticky, so a subscriber that registers after this call, such as a forecast page still
        // being built, still receives the place.
        EventBus.getDefault().postSticky(new LayerFlagsHolder(place, true, showTip));
    }

    public void selectCurrentLocation(boolean showTip) {
        navigateTo(0);
        EventBus.getDefault().postSticky(new CurrentLocationEvent(showTip));
    }

    public boolean shouldLoadForecast() {
        // True in STARTED and RESUMED, so it turns false once the activity is stopped.
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    @Override
    public Point2d getCenter() {
        GeoPlace place = tabsFragment == null || tabsFragment.conditionsFragment == null
                ? null : tabsFragment.conditionsFragment.getCurrentPageLocation();
        // Both a missing page and an empty place fall back to the saved location.
        if (place == null || GeoPlace.isEmpty(place)) {
            // no page yet: the last known location
            place = new LocationHelper(this).getSavedLocation();
        }
        // FromDegrees takes x then y, so longitude comes before latitude.
        return Point2d.FromDegrees(place.longitude, place.latitude);
    }

    @Override
    public TimeZone getTimeZone() {
        WeatherForecast forecast = tabsFragment == null || tabsFragment.conditionsFragment == null
                ? null : tabsFragment.conditionsFragment.getCurrentPageForecast();
        // TimeZone.getTimeZone returns GMT for an ID it does not recognize, rather than failing.
        return forecast == null || forecast.timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(forecast.timezone);
    }

    @Override
    public boolean isEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both the device location setting and the app's permissions must hold; a missing location
        // service counts as disabled.
        return manager != null && LocationManagerCompat.isLocationEnabled(manager)
                && new LocationPermissions(this).hasRequiredPermissions(false);
    }
}
