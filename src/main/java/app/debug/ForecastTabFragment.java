/*
 * Shows weather forecasts as horizontally swiped pages, one per saved location plus an optional
 * extra page at the end, under a tab strip with search and overflow icons and a popup menu.
 * onCreateView builds the location list from saved state or preferences, drops the
 * current-location entry when location is off or not permitted, and falls back to a fallback
 * location or a placeholder when nothing is left. The inner adapter keeps a position-to-view map
 * that the fragment reads to reach live pages, and each data change re-runs layoutTabs through its
 * notifyDataSetChanged. Pages report their toolbar scroll to onOffsetChanged, which shifts the
 * icons and fades the tab strip. Event-bus handlers add, remove and reload pages; they are
 * registered in onResume and unregistered in onPause.
 */
package app.debug;

import app.cache.AppPrefs;
import app.data.BooleanHolder;
import app.data.CurrentLocationEvent;
import app.data.FlagHolder;
import app.data.LayerFlagsHolder;
import app.data.LayerHolder;
import app.data.forecast.GeoPlace;
import app.data.forecast.LocationPermissions;
import app.data.forecast.WeatherForecast;
import app.ui.timeline.AlertBuilder;
import app.ui.timeline.ForecastView;
import app.ui.timeline.LocationForecastView;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import app.util.AppResources;

import java.util.ArrayList;
import java.util.List;


import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.TouchInterceptorViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A tab layout that contains horizontal pages of forecasts
 */
public class ForecastTabFragment
        extends androidx.fragment.app.Fragment
        implements View.OnClickListener, ForecastView.OffsetListener,
        ViewPager.OnPageChangeListener, TabsFragment.ScrollToTopListener {
    /**
     * Set in onCreateView and cleared in onDestroyView along with the other view fields, so code
     * that can run after the view is gone, such as posted runnables and dialog callbacks, checks
     * it for null.
     */
    public TouchInterceptorViewPager pager;
    /**
     * Holds the page list; null before onCreateView and after onDestroyView, which most entry
     * points check before use.
     */
    public LocationPagerAdapter adapter;
    public TabLayout tabLayout;
    /**
     * layoutTabs sets this icon's top margin and onOffsetChanged its vertical translation.
     */
    public View overflowIcon;
    public View searchIcon;
    /**
     * Made visible together with the popup menu; a tap on it hides the menu with the scale-out
     * animation.
     */
    public View popupMenuClose;
    /**
     * The menu counts as open exactly when it is VISIBLE; handleBack, the overflow click and the
     * close view all test this.
     */
    public View popupMenu;

    /**
     * Both animations are loaded on first use; the scale-out one carries the listener that hides
     * the menu when it ends, and onDestroyView detaches that listener.
     */
    public Animation scaleInAnimation;
    public Animation scaleOutAnimation;

    /**
     * Upper bound for moving the toolbar icons up while a page scrolls;
     * the tab strip fades out over half of it.
     */
    public int tabMargin;

    /**
     * Recomputed by layoutTabs as page count greater than one; onOffsetChanged reads it to choose
     * between moving the icons and hiding the strip.
     */
    public boolean hasMultipleTabs;

    /**
     * Static entry used by the adapter's notifyDataSetChanged to re-lay the toolbar after the page
     * set changes.
     */
    public static void refresh (ForecastTabFragment f) {
        f.layoutTabs();
    }

    /**
     * Not needed: only the selected position matters here.
     */
    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    // page selected
    @Override
    public void onPageSelected(int position) {
        // The newly current page's stored toolbar scroll is re-applied first, so the icons and tab
        // strip match that page instead of the one just left; onOffsetChanged ignores any other
        // position.
        int currentItem = pager.getCurrentItem();
        ForecastView t = adapter.getTabAt(currentItem);
        if(t != null) {
            onOffsetChanged(currentItem, t.getToolbarScroll());
        }
        // Only pages that currently have a view are reached; each is told whether it is now the
        // selected one.
        for (int i = 0; i < adapter.getCount(); i++) {
            t = adapter.getTabAt(i);
            if (t != null) {
                t.setVisibleState(
                  position == i,
                  6
                );
            }
        }
    }

    /**
     * Reads the forecast from the current page's view; returns null when the fragment has no
     * adapter, no pager or no pages.
     */
    public WeatherForecast getCurrentPageForecast () {
        if (adapter != null && pager != null && adapter.getCount() != 0) {
            return adapter.getTabAt(
              pager.getCurrentItem()
            ).getForecast();
        }
        return null;
    }

    /**
     * Same lookup as getCurrentPageForecast, returning the page's location instead.
     */
    public GeoPlace getCurrentPageLocation () {
        if (adapter != null && pager != null && adapter.getCount() != 0) {
            return adapter.getTabAt(
              pager.getCurrentItem()
            ).getLocation();
        }
        return null;
    }

    /**
     * Returns true when the back press was used up: first by hiding an open popup menu with its
     * animation, otherwise by letting the current page close its last opened day; false lets the
     * caller handle back itself.
     */
    public boolean handleBack () {
        boolean result = false;
        if (popupMenu != null) {
            if (popupMenu.getVisibility() == View.VISIBLE) {
                hidePopupMenu(true);
                result = true;
            }
        }
        if (!result) {
            if (adapter != null && pager != null && adapter.getCount() > 0) {
                ForecastView forecastView = adapter.getTabAt(
                  pager.getCurrentItem()
                );
                // The page's own answer becomes the result, so back only stops here when the page
                // actually closed something.
                result = forecastView.closeLastOpenDay();
            }
        }
        return result;
    }

    /**
     * Reloads the forecast of every page that currently has a view.
     */
    public void updateAllLocations () {
        // Nothing reloads unless the preferences ask for it; pages without a live view are
        // skipped.
        if (AppPrefs.shouldReloadForecasts()) {
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Reads the map directly, the same lookup getTabAt performs.
                    ForecastView f = adapter.viewsByPosition.get(i);
                    if (f != null) {
                        f.loadForecast(
                          4
                        );
                    }
                }
            }
        }
    }

    /**
     * Re-applies everything that depends on the page count: header offset on each live page, tab
     * strip visibility, icon top margin, then the current page's toolbar offset. Example: two
     * saved locations give a count of 2, so the strip shows and both icons drop by
     * forecast_tab_indicator_margin; a single page gives margin 0 and a GONE strip.
     */
    public final void layoutTabs () {
        if (adapter == null) {
            return;
        }
        int topMargin = 0;
        hasMultipleTabs = adapter.getCount() > 1;
        LocationPagerAdapter a = adapter;
        boolean x = hasMultipleTabs;
        for (int i = 0; i < a.getCount(); i++) {
            ForecastView f = a.viewsByPosition.get(i);
            if (f != null) {
                // Each live page gets the multi-tab flag so its header leaves room for the strip;
                // pages created later get it in instantiateItem.
                f.setHeaderOffset(x);
            }
        }
        if(tabLayout != null) {
            tabLayout.setVisibility(
              hasMultipleTabs ? View.VISIBLE : View.GONE
            );
        }
        // The icon margin uses the same dimension as tabMargin, so onOffsetChanged can move the
        // icons back up by at most that amount.
        if (hasMultipleTabs) {
            topMargin = getResources().getDimensionPixelSize(
              R.dimen.forecast_tab_indicator_margin
            );
        }
        // The cast requires the icons to sit in a FrameLayout; the margin is changed in place on
        // the existing params.
        if (overflowIcon != null) {
            ( (FrameLayout.LayoutParams) overflowIcon.getLayoutParams()).topMargin =
              topMargin;
        }
        if (searchIcon != null) {
            ( (FrameLayout.LayoutParams) searchIcon.getLayoutParams()).topMargin =
              topMargin;
        }
        // A current page with no view yet counts as unscrolled, offset 0, which shows the strip
        // fully and leaves the icons at their margin.
        int currentItem = pager.getCurrentItem();
        ForecastView t = adapter.getTabAt(currentItem);
        onOffsetChanged(currentItem,
                        t != null ? t.getToolbarScroll() : 0
        );
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick (View v) {
        // Every popup item and both toolbar icons route here by view id.
        switch (v.getId ()) {
            case R.id.popup_menu_remove: {
                if (adapter != null && pager != null && getContext() != null) {
                    // The position is captured now and reused by the confirm callback, so removal
                    // applies to the page that was shown when the menu was used.
                    int currentItem = pager.getCurrentItem(),
                      tabCount = adapter.getCount();
                    // the last page shows the extra location when there is one
                    String name = (adapter.extraLocation != null && currentItem == tabCount - 1
                      ? adapter.extraLocation
                      : adapter.locations.get(currentItem)).name;
                    // Removal is refused when it would leave no saved page: one page only, or the
                    // current page is a saved one and the only saved one. Example: one saved
                    // location plus an extra page with item 0 current gives (false || true) && 1
                    // <= 1, so the minimum message shows; with the extra page current the second
                    // clause is false and count 2 exceeds 1, so removal is offered.
                    if (adapter.getCount() <= 1 ||
                        (adapter.extraLocation == null || currentItem != tabCount - 1) &&
                        adapter.locations.size() <= 1) {
                        String message;
                        // A location without a name gets the generic wording instead of an empty
                        // slot in the formatted message.
                        if (TextUtils.isEmpty(name)) {
                            message =
                              getString(R.string.minimum_saved_locations_default_message);
                        } else {
                            message = getString(R.string.minimum_saved_locations_message, name);
                        }
                        AlertDialog.Builder alert = new AlertBuilder(getContext());
                        alert.setMessage(message);
                        alert.setPositiveButton(
                          android.R.string.ok,
                          null
                        );
                        alert.show();
                    } else {
                        String message;
                        if (TextUtils.isEmpty(name)) {
                            message = getString(R.string.remove_tab_default_title);
                        } else {
                            message = getString(R.string.remove_tab_title, name);
                        }
                        AlertDialog.Builder alert = new AlertBuilder(getContext());
                        alert.setMessage(message);
                        alert.setPositiveButton(R.string.remove,
                                (dialog, which) -> {
                                    // The callback runs later, after the view may have been
                                    // destroyed, so both fields are re-checked.
                                    if (adapter != null && pager != null) {
                                        // The extra page is dropped by clearing the field only; a
                                        // saved location is also taken out of the saved tabs and
                                        // has its stored data cleared in the preferences.
                                        if (adapter.extraLocation != null
                                            &&
                                            currentItem == adapter.getCount() - 1) {
                                            adapter.extraLocation = null;
                                        } else {
                                            GeoPlace location = adapter.locations.remove(currentItem);
                                            if (location != null) {
                                                AppPrefs.removeSavedLocationTab(location);
                                                AppPrefs.clearLocationData(location);
                                            }
                                        }
                                        // This is the adapter's override, so the toolbar is
                                        // re-laid and the new current page is marked visible after
                                        // the pager rebuilds.
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                        );
                        alert.setNegativeButton(android.R.string.cancel, null);
                        alert.show();
                    }
                    // The menu closes with its animation whether the refusal or the confirm dialog
                    // was shown.
                    hidePopupMenu(true);
                }
            }
            break;
            case R.id.popup_menu_whats_new:
                // The menu is hidden at once, without animation, when another screen opens.
                AppResources.showFragment(getActivity(), new WhatsNewFragment(), "WhatsNewFragment", false, false, 24);
                hidePopupMenu(false);
                break;

            case R.id.popup_menu_settings:
                AppResources.showFragment(getActivity(), new SettingsFragment(), "SettingsFragment", false, false, 24);
                hidePopupMenu(false);
                break;

            case R.id.popup_menu_share:
                // Sharing needs the current page to have both a location and a loaded forecast;
                // any exception or out-of-memory error while building the shared views shows a
                // share error rather than escaping.
                try {
                    if (adapter != null && pager != null && adapter.getCount() > 0 && getActivity() != null) {
                        int currentItem = pager.getCurrentItem();
                        ForecastView t = adapter.getTabAt(currentItem);
                        if (t != null) {
                            GeoPlace location = t.getLocation();
                            WeatherForecast forecast = t.getForecast();
                            if (location != null && forecast != null) {
                                AppResources.shareViews(getActivity(), t.getSharableViews(), location);
                            }
                        }
                    }
                } catch (OutOfMemoryError | Exception e) {
                    AppResources.showShareError(getActivity());
                }
                hidePopupMenu(false);
                break;

            case R.id.overflow_icon:
                // Opens only a closed menu; the close view is shown first so taps outside the menu
                // reach it.
                if (popupMenu != null && popupMenuClose != null && popupMenu.getVisibility() != View.VISIBLE) {
                    if (scaleInAnimation == null) {
                        scaleInAnimation = AnimationUtils.loadAnimation(getContext(),R.anim.scale_in);
                    }
                    popupMenuClose.setVisibility(View.VISIBLE);
                    popupMenu.setVisibility(View.VISIBLE);
                    popupMenu.startAnimation(scaleInAnimation);
                }
                break;
            case R.id.search_icon:
                // The search icon has no state of its own here; it only opens search.
                AppResources.showSearch(getActivity());
                break;
        }
    }

    @SuppressWarnings ("ConstantConditions")
    @Override
    public View onCreateView (
      final LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
        final View v = inflater.inflate (
          R.layout.fragment_forecast_tab,
          container, false
        );
        // Cached once per view; onOffsetChanged uses it as the scroll limit for the icons.
        tabMargin = getResources().getDimensionPixelSize(
          R.dimen.forecast_tab_indicator_margin
        );
        List<GeoPlace> savedLocations = null;
        GeoPlace extraLocation = null;
        // Restored state supplies both the list and the extra page; an absent or empty restored
        // list is replaced from preferences, while a restored extra page is kept either way.
        if (savedInstanceState != null) {
            savedLocations =
              savedInstanceState
                .getParcelableArrayList("locations_arg");
            extraLocation = savedInstanceState.getParcelable("extra_location_arg");
        }
        if (savedLocations == null || savedLocations.isEmpty()) {
            savedLocations = AppPrefs.getSavedLocationsTabs();
        }
        int count = savedLocations.size();
        Context context = v.getContext();
        LocationPermissions permissions = new LocationPermissions (context);
        boolean locationEnabled;
        LocationManager manager = null;
        // From API 28 the LocationManager reports whether location is on; earlier, or when the
        // service is not a LocationManager, the secure location_mode setting is read, where
        // non-zero means on and any failure counts as off.
        if (Build.VERSION.SDK_INT >= 28) {
            Object service = context.getSystemService("location");
            if (service instanceof LocationManager) {
                manager = (LocationManager) service;
            }
        }
        if (manager != null) {
            locationEnabled = manager.isLocationEnabled();
        } else {
            try {
                locationEnabled = Settings.Secure.getInt(context.getContentResolver(), "location_mode", 0) != 0;
            } catch (Exception e) {
                locationEnabled = false;
            }
        }
        // Drop the current location page when location is off or not permitted
        if (!(locationEnabled && permissions.hasRequiredPermissions(false))) {
            savedLocations.remove(GeoPlace.currentLocation());
        }
        // With no saved page left and no valid extra location, the first fallback location, or
        // else a placeholder, becomes the extra page, so the pager gets a page even when nothing
        // is saved.
        if (savedLocations.isEmpty() && !GeoPlace.isValid(extraLocation)) {
            List<?> list =
              AppPrefs.getFallbackLocations();
            if (list.size() > 0) {
                extraLocation = (GeoPlace) list.get(0);
            } else {
                extraLocation = GeoPlace.placeholder();
            }
        }
        adapter = new LocationPagerAdapter(savedLocations, extraLocation);
        pager =
          (TouchInterceptorViewPager)
            v.findViewById (R.id.forecast_tab_view_pager);
        // ViewPager keeps two pages on each side of the current one alive, so the adapter's map
        // holds at most five views.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        tabLayout =
          (TabLayout)
            v.findViewById(R.id.forecast_tab_layout);
        // The second argument makes the tab strip rebuild its tabs whenever the adapter reports a
        // change.
        tabLayout.setupWithViewPager(pager, true);
        overflowIcon = v.findViewById(R.id.overflow_icon);
        overflowIcon.setOnClickListener (this);
        searchIcon = v.findViewById(R.id.search_icon);
        searchIcon.setOnClickListener(this);
        if (Build.VERSION.SDK_INT < 23) {
            overflowIcon.setBackground(null);
            searchIcon.setBackground(null);
        }
        // Runs once the pager, strip and icons exist, since it sizes all three; the popup menu is
        // not involved.
        layoutTabs();
        popupMenu = v.findViewById(R.id.pager_popup_menu);
        // All four menu items share onClick, which tells them apart by id.
        View viewById1 = popupMenu.findViewById(R.id.popup_menu_share);
        View viewById2 = popupMenu.findViewById(R.id.popup_menu_settings);
        View viewById3 = popupMenu.findViewById(R.id.popup_menu_remove);
        viewById1.setOnClickListener(this);
        viewById2.setOnClickListener(this);
        viewById3.setOnClickListener(this);
        View viewById4 = popupMenu.findViewById(R.id.popup_menu_whats_new);
        viewById4.setOnClickListener(this);
        popupMenuClose = v.findViewById(R.id.pager_popup_menu_close);
        // Only an open menu is hidden, so a stray tap on the close view starts no animation.
        popupMenuClose.setOnClickListener(
          view -> {
              if (popupMenu != null && popupMenu.getVisibility() == View.VISIBLE) {
                  hidePopupMenu(true);
              }
          }
        );
        return v;
    }

    @Override
    public void onDestroyView () {
        // Detaching the listener stops a running scale-out from reaching a released menu view when
        // it ends.
        if (scaleOutAnimation != null) {
            scaleOutAnimation.setAnimationListener(null);
        }
        if (pager != null) {
            pager.removeOnPageChangeListener(this);
        }
        super.onDestroyView ();
        // Every view reference is dropped after super so nothing keeps the old view alive; later
        // callbacks see null and return early.
        pager = null;
        adapter = null;
        tabLayout = null;
        overflowIcon = null;
        searchIcon = null;
        popupMenu = null;
        popupMenuClose = null;
        scaleInAnimation = null;
        scaleOutAnimation = null;
    }

    @SuppressWarnings ({"WeakerAccess", "deprecation"})
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLocationAdded (LayerFlagsHolder event) {
        // Removing the sticky event means it is handled once and not delivered again when onResume
        // registers the next time.
        EventBus.getDefault().removeStickyEvent(event);
        final GeoPlace location = event.location;
        // An unknown location replaces any previous extra page; a known one only selects its
        // existing page. Example: three saved locations and no extra give a count of 4 after the
        // change, so last is 3.
        if (location != null && getView() != null) {
            if(adapter != null) {
                int i = adapter.indexOfLocation(location);
                if (i == -1) {
                    adapter.extraLocation = location;
                    adapter.notifyDataSetChanged();
                    int last = adapter.getCount() - 1;
                    // Selection is posted by selectTab, so it runs after the pager has processed
                    // the data change made just above.
                    if (event.select) {
                        selectTab(
                          last,
                          true,
                          event.showTip
                        );
                    }
                } else if (event.select) {
                    selectTab(i, true, event.showTip);
                }
            }
        }
    }

    @SuppressWarnings ("WeakerAccess")

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationDeleted (LayerHolder event) {
        // Removal goes through the adapter, which clears the extra page when it matches and
        // otherwise removes a saved entry.
        final GeoPlace l = event.location;
        if (l != null) {
            if (adapter != null) {
                adapter.removeLocation(l);
            }
        }
    }

    @Override
    public void onPause () {
        super.onPause ();
        // Events are only handled while resumed; sticky ones posted meanwhile wait until onResume
        // registers again.
        EventBus.getDefault().unregister(this);
        if (pager != null && adapter != null) {
            // Every live page is told it is hidden while the fragment is paused.
            for (int i = 0; i < adapter.getCount(); i++) {
                ForecastView view = adapter.getTabAt(i);
                if (view != null) {
                    view.setVisibleState(
                      false,
                      2
                    );
                }
            }
        }
    }

    @Override
    public void onResume () {
        super.onResume ();
        // Tabs are reloaded from preferences before registering, so changes made while paused show
        // even without an event; registering then delivers any waiting sticky events.
        onUpdateTabs(null);
        EventBus.getDefault().register(this);
        if (pager != null && adapter != null) {
            int currentItem = pager.getCurrentItem();
            // Only the current page is marked visible again on resume.
            for (int i = 0; i < adapter.getCount(); i++) {
                ForecastView ca = adapter.getTabAt(i);
                if (ca != null) {
                    ca.setVisibleState(
                      currentItem == i,
                      1
                    );
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSaveInstanceState (Bundle outState) {
        // The cast requires the adapter's list to be an ArrayList; the extra page is written only
        // when present, so a restore without it reads null.
        super.onSaveInstanceState (outState);
        if (adapter != null) {
            outState.putParcelableArrayList(
              "locations_arg",
              (ArrayList<GeoPlace>) adapter.locations
            );
            if (adapter.extraLocation != null) {
                outState.putParcelable(
                  "extra_location_arg",
                  adapter.extraLocation
                );
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onShowCurrentLocation (CurrentLocationEvent event) {
        // Whether the placeholder is showing is read before extraLocation may be replaced, since
        // the check compares against the old extra page.
        EventBus.getDefault().removeStickyEvent(event);
        if (pager != null && adapter != null) {
            GeoPlace currentLocation = GeoPlace.currentLocation();
            GeoPlace placeholder = GeoPlace.placeholder();
            boolean showsPlaceholder = placeholder.equals(adapter.extraLocation);
            int position = adapter.indexOfLocation(currentLocation);
            // Without an existing page, the current location becomes the extra page, which is
            // always the last position.
            if (position == -1) {
                adapter.extraLocation = currentLocation;
                adapter.notifyDataSetChanged();
                position = adapter.getCount() - 1;
            }
            if (position != -1) {
                selectTab(position, false, event.showTip);
                // The placeholder removal is posted after selectTab's own post, so on the main
                // looper the selection runs first.
                if (showsPlaceholder) {
                    // the placeholder page goes once the current location is shown
                    pager.post(() -> {
                        if (adapter != null) {
                            adapter.removeLocation(placeholder);
                        }
                    });
                }
            }
        }
    }

    @SuppressWarnings ("ConstantConditions")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateTabs (BooleanHolder notify) {
        if(adapter != null) {
            adapter.reloadLocations();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateTextEvent (FlagHolder event) {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                ForecastView f = adapter.viewsByPosition.get(i);
                if (f != null) {
                    f.setPromptText(
                      event.text);
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint (boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (pager != null && adapter != null) {
            int currentItem = pager.getCurrentItem();
            for (int i = 0; i < adapter.getCount(); i++) {
                ForecastView t = adapter.getTabAt(i);
                if (t != null) {
                    t.setVisibleState(
                      isVisibleToUser && currentItem == i,
                      0
                    );
                }
            }
        }
    }

    @Override
    public void scrollToTop () {
        if(adapter != null && pager != null && adapter.getCount() > 0) {
            ForecastView c = adapter.getTabAt(pager.getCurrentItem());
            c.scrollToTop();
        }
    }

    @Override
    public void onOffsetChanged (int pos, float offset) {
        if (tabLayout == null || overflowIcon == null || searchIcon == null || pos != pager.getCurrentItem()) {
            return;
        }
        if (hasMultipleTabs) {
            float trans = -1 *
              Math.min(tabMargin, offset);
            overflowIcon.setTranslationY(trans);
            searchIcon.setTranslationY(trans);
            // fade the tab strip out over the first half of the margin
            float tabOffset = tabMargin / 2f;
            offset = (tabOffset - Math.min(
              tabOffset,
              offset
            )) / tabOffset;
            tabLayout.setAlpha(offset);
            if (offset == 0) {
                tabLayout.setVisibility(View.INVISIBLE);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // With one page the icons sit at their zero margin and the strip stays GONE whatever
            // the scroll.
            overflowIcon.setTranslationY(0);
            searchIcon.setTranslationY(0);
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Positions 0 to locations.size() - 1 show saved locations; position locations.size() shows
     * extraLocation when it is non-null.
     */
    public class LocationPagerAdapter extends PagerAdapter {
        /**
         * Maps position to live view: filled in instantiateItem, re-keyed in getItemPosition and
         * emptied in destroyItem.
         */
        public final SparseArray<ForecastView> viewsByPosition
          = new SparseArray<>();
        /**
         * Restored state and reloadLocations replace this list whole; removals change it in place.
         */
        public List<GeoPlace> locations;
        public GeoPlace extraLocation;


        public LocationPagerAdapter (List<GeoPlace> list, GeoPlace extraLocation) {
            this.locations = list;
            this.extraLocation = extraLocation;
        }

        // position of a page view after the data changed
        @Override
        public int getItemPosition(Object object) {
            // ViewPager calls this for each live page after notifyDataSetChanged. Current-location
            // views are matched by the current-location entry rather than their own location. The
            // extra page's view moves to key locations.size(), a saved location's view to its new
            // index, and the view's offset listener gets that new position. Example: removing A
            // from [A, B] with extra E moves B from 1 to 0 and E from 2 to 1.
            ForecastView view = (ForecastView) object;
            GeoPlace location = view instanceof LocationForecastView ?
              GeoPlace.currentLocation() : view.getLocation();
            boolean isExtraLocationView = extraLocation != null && GeoPlace.isSame(extraLocation, location);
            if (isExtraLocationView) {
                // The view's old key is removed before the new put so the map does not list it
                // twice.
                int target = viewsByPosition.indexOfValue(view);
                if (target != -1) {
                    viewsByPosition.removeAt(target);
                }
                view.setOffsetListener(
                  ForecastTabFragment.this,
                  locations.size()
                );
                viewsByPosition.put(
                  locations.size(),
                  view
                );
                return locations.size();
            }
            int target;
            // Saved entries are found with List.indexOf, which compares with equals rather than
            // isSame.
            int position = locations.indexOf(location);
            if (position >= 0) {
                target = viewsByPosition.indexOfValue(view);
                if (target != -1) {
                    viewsByPosition.removeAt(target);
                }
                view.setOffsetListener(
                  ForecastTabFragment.this,
                  target = position
                );
                viewsByPosition.put(
                  target,
                  view
                );
            }
            // -2: the page is gone
            return position < 0 ? -2 : position;
        }

        /**
         * Returns null for any position whose page has no live view.
         */
        public ForecastView getTabAt (int position) {
            return viewsByPosition.get(position);
        }

        // data set changed
        @Override
        public void notifyDataSetChanged() {
            // The base call makes the pager re-query positions and create or destroy pages at
            // once; the toolbar is then re-laid and the current page is marked visible.
            super.notifyDataSetChanged();
            refresh(ForecastTabFragment.this);
            int currentItem = pager.getCurrentItem();
            ForecastView t = viewsByPosition.get(currentItem);
            if (t != null) {
                t.setVisibleState(
                  true,
                  5
                );
            }
        }

        public void reloadLocations () {
            // The same location check as onCreateView filters the current-location entry, but only
            // while the fragment still has a context.
            List<GeoPlace> savedLocations = AppPrefs.getSavedLocationsTabs();
            if (getContext() != null) {
                Context context = getContext();
                LocationPermissions permissions = new LocationPermissions(context);
                boolean locationEnabled;
                LocationManager manager = null;
                if (Build.VERSION.SDK_INT >= 28) {
                    Object service = context.getSystemService("location");
                    if (service instanceof LocationManager) {
                        manager = (LocationManager) service;
                    }
                }
                if (manager != null) {
                    locationEnabled = manager.isLocationEnabled();
                } else {
                    try {
                        locationEnabled = Settings.Secure.getInt(context.getContentResolver(), "location_mode", 0) != 0;
                    } catch (Exception e) {
                        locationEnabled = false;
                    }
                }
                if (!(locationEnabled && permissions.hasRequiredPermissions(false))) {
                    savedLocations.remove(GeoPlace.currentLocation());
                }
            }
            // A size difference already counts as a change; otherwise the loop below compares
            // entry by entry.
            boolean hasChanged = locations.size() != savedLocations.size();
            // Runs only with an empty saved list, so the loop below never reads the old list after
            // this branch has set hasChanged.
            if (savedLocations.isEmpty() && !GeoPlace.isValid(extraLocation)) {
                List<?> list = AppPrefs
                  .getFallbackLocations();
                if (list.size() > 0) {
                    GeoPlace location = (GeoPlace) list.get(0);
                    hasChanged = !GeoPlace.isSame(location,
                                             extraLocation
                    );
                    extraLocation = location;
                } else {
                    GeoPlace location = GeoPlace.placeholder();
                    hasChanged = !GeoPlace.isSame(location,
                                             extraLocation
                    );
                    extraLocation = location;
                }
            }
            for (int i = 0; i < savedLocations.size(); i++) {
                GeoPlace location = savedLocations.get(i);
                // While hasChanged is false the two sizes are equal, so locations.get(i) stays in
                // range.
                if (!hasChanged) {
                    hasChanged = !location.equals(locations.get(i));
                }
                boolean extraLocationIsSaved = location.equals(extraLocation);
                // a saved location no longer needs the extra page
                if (extraLocationIsSaved) {
                    // Clearing the extra page removes a duplicate: the saved page already shows
                    // that location.
                    extraLocation = null;
                    hasChanged = true;
                    break;
                }
            }
            // The list is swapped and the pager notified only on a real difference, which avoids
            // rebuilding pages on every resume.
            if (hasChanged) {
                locations = savedLocations;
                notifyDataSetChanged();
            }
        }

        public void removeLocation (GeoPlace location) {
            // A location matching the extra page clears it; any other is removed from the saved
            // list by equals, and the pager is notified even when nothing matched.
            if (location != null && GeoPlace.isSame(location, extraLocation)) {
                extraLocation = null;
            } else {
                locations.remove(location);
            }
            notifyDataSetChanged();
        }

        // instantiate the page view
        @Override
        public Object instantiateItem(
          ViewGroup container,
          int position) {
            // Positions past the saved list belong to the extra page; isReal tells the view which
            // kind it shows.
            boolean isReal = position < locations.size();
            GeoPlace location = isReal ? locations.get(position) : extraLocation;
            ForecastView view;
            // The current-location entry gets its own view subclass; getItemPosition relies on
            // that type to match it back.
            if (GeoPlace.isCurrentLocation(location)) {
                view = new LocationForecastView (container.getContext());
            } else {
                view = new ForecastView(container.getContext());
            }
            view.setLocation(location, isReal);
            view.setOffsetListener(
              ForecastTabFragment.this, position);
            view.setHeaderOffset(getCount() > 1);
            // A page is created visible only when the fragment is resumed and the page is the
            // current one.
            view.setVisibleState(
              isResumed() && pager.getCurrentItem() == position,
              3
            );
            container.addView(view);
            // Registering the view lets getTabAt and the fragment's loops reach it.
            viewsByPosition.put(
              position,
              view
            );
            return view;
        }

        // destroy the page view
        @SuppressWarnings ("deprecation")
        @Override
        public void destroyItem(
          ViewGroup container,
          int position,
          Object object) {
            ForecastView view = (ForecastView) object;
            // The page is hidden and its offset listener detached before removal, so it reports no
            // more offsets.
            view.setVisibleState(
              false,
              4
            );
            view.setOffsetListener(null, position);
            container.removeView(view);
            // getItemPosition may already have given this key to another page, so the entry is
            // removed only while it still maps to this view.
            if (viewsByPosition.get(position) == view) {
                viewsByPosition.remove(position);
            }
        }

        // page count
        @Override
        public int getCount () {
            // Example: three saved locations and an extra page give 4; no extra gives 3.
            return locations.size() + (extraLocation == null ? 0 : 1);
        }

        @Override
        public boolean isViewFromObject(View view,
                                        Object object) {
            // Each page object is its own view, as returned by instantiateItem.
            return view == object;
        }

        /**
         * The extra page is checked first and reported as the last position; saved entries are
         * then matched with isSame; null or no match gives -1.
         */
        public int indexOfLocation (GeoPlace location) {
            if (location == null) {
                return -1;
            }
            if (extraLocation != null && GeoPlace.isSame(location, extraLocation)) {
                return getCount() - 1;
            }
            for (int i = 0; i < locations.size(); i++) {
                if (GeoPlace.isSame(
                  location,
                  locations.get(i))) {
                    return i;
                }
            }
            return -1;
        }
    }

    public final void selectTab (
      final int position,
      final boolean smoothScroll,
      final boolean showTip) {
        // Posting defers the switch until after the current main-thread work, such as a data
        // change just made; the null check covers a view destroyed in between.
        pager.post(() -> {
            if (pager != null) {
                pager.setCurrentItem(
                  position, smoothScroll);
                if(showTip) {
                    // With showTip the new page's alert is clicked, which requires a live view at
                    // that position.
                    adapter.viewsByPosition.get(position).performAlertClick();
                }
            }
        });
    }

    @SuppressWarnings ("WeakerAccess")
    public final void hidePopupMenu (boolean animate) {
        // Without the menu views there is nothing to hide.
        if (popupMenu == null || popupMenuClose == null) {
            return;
        }
        // With animate the menu scales out and is hidden when the animation ends; otherwise it
        // is hidden at once.
        if(animate) {
        // The scale-out animation and its listener are created once and reused for later closings.
        if (scaleOutAnimation == null) {
            scaleOutAnimation =
              AnimationUtils.loadAnimation(getContext(),
                                           R.anim.scale_out
              );
            scaleOutAnimation.setAnimationListener(
              new Animation.AnimationListener() {
                  @Override
                  public void onAnimationStart(
                    Animation animation) {
                  }

                  @Override
                  public void onAnimationRepeat(
                    Animation animation) {
                  }

                  @Override
                  public void onAnimationEnd(
                    Animation animation) {
                        // The null check covers the view being released before the animation ends.
                        if(popupMenu != null) {
                            popupMenu.setVisibility(View.GONE);
                        }
                  }
              }
            );
        }

                popupMenu.startAnimation(
                  scaleOutAnimation
                );
        } else {
            popupMenu.setVisibility(View.GONE);
        }
        // The close view hides at once in both modes, so it stops catching taps while the menu
        // scales out.
        popupMenuClose.setVisibility(View.GONE);
    }
}
