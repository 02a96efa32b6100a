/*
 * Hosts four pages in a non-swipeable ViewPager driven by a TabLayout: conditions, map, alerts and
 * report at indices 0 to 3. The inner adapter creates each page and, as the pager instantiates or
 * destroys it, stores or nulls the matching public field, which PagerTabListener and the back
 * handler read. onCreateView styles the tab strip and attaches listeners. It then opens the alerts
 * tab when a one-shot preference flag is set, or the first tab otherwise. highlightTab keeps the
 * selected tab scaled up, and a map refresh asked for before the map page exists waits in
 * pendingMapRefresh until the adapter instantiates that page.
 */
package app.debug;

import app.cache.AppPrefs;
import app.map.WeatherLayer;
import app.ui.timeline.FadeTransformer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.util.AppResources;

import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.NonSwipeableViewPager;

public class TabsFragment extends ViewCacheFragment {

    /**
     * Both are set in onCreateView and nulled in onDestroyView, so other methods null-check them.
     */
    public TabLayout tabLayout;
    public NonSwipeableViewPager pager;

    /**
     * Kept in step with the adapter: set in instantiateItem and nulled in destroyItem and
     * onDestroyView; null means that page does not exist right now.
     */
    public ForecastTabFragment conditionsFragment;
    public WeatherGlobeFragment mapFragment;
    public NotificationSettingsFragment alertsFragment;
    public ReportFragment reportFragment;

    /**
     * Determines if we should change the current page back to
     * the first/default page.
     */
    public boolean restoreToFirstTab;
    /**
     * Set by onViewStateRestored when the map page is current but not yet instantiated; the
     * adapter consumes it once together with pendingMapLayer and clears both.
     */
    public boolean pendingMapRefresh;
    public WeatherLayer pendingMapLayer;

    /**
     * Static entry that only forwards to highlightTab on the given instance.
     */
    public static void selectTab(TabsFragment tabsFragment, int i) {
        tabsFragment.highlightTab(i);
    }

    /**
     * Returns true when the press was consumed here and the activity should not handle it.
     */
    @Override
    public boolean handleBackPressed() {
        if (pager == null) {
            return false;
        }

        // If we are on the first tab of the viewpager, handle the back press in our child fragment.
        // If we are on another tab, set to the first page and don't exit the activity.
        if (pager.getCurrentItem() == 0) {
            // On the first page the conditions page decides; if it does not exist, the press is
            // not consumed.
            return conditionsFragment != null && conditionsFragment.handleBack();

        } else {
            goToPage(0, false);
            return true;
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pager, container, false);
        pager = v.findViewById(R.id.pager);
        pager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
        // With four pages the farthest neighbour is 3 away, so a limit of 4 keeps every page
        // instantiated once the pager lays out, whichever page is current.
        pager.setOffscreenPageLimit(4);
        // Swiping is off, so pages change only through tabs, back handling and the page methods
        // below.
        pager.setPagingEnabled(false);
        pager.setPageTransformer(false, new FadeTransformer());
        pager.addOnPageChangeListener(new PageChangeListener(this));
        tabLayout = v.findViewById(R.id.tab_layout);

        // This relies on the tab strip's inner structure, where child 0 holds one ViewGroup per
        // tab containing its TextView and icon ImageView; any mismatch throws, is caught and
        // leaves the default styling.
        try {
            // Change the tab text font
            Context context = v.getContext();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenWidth = AppResources.dpToPx(context, metrics.widthPixels);
            // The width threshold of 360 chooses between the two style codes passed to
            // AppResources.getTypeface.
            int tabTextStyle = (screenWidth < 360) ? 32 : 3;
            Typeface tabFont = AppResources.getTypeface(context, tabTextStyle);

            ViewGroup firstChild = (ViewGroup) tabLayout.getChildAt(0);
            for (int i = 0; i < firstChild.getChildCount(); i++) {
                ViewGroup child = (ViewGroup) firstChild.getChildAt(i);
                for (int j = 0; j < child.getChildCount(); j++) {
                    // Find the text view in the layout and set its font
                    View subChild = child.getChildAt(j);
                    if (subChild instanceof TextView) {
                        ((TextView) subChild).setTypeface(tabFont);
                    } else if (subChild instanceof ImageView) {
                        ImageView tabIcon = (ImageView) subChild;
                        Drawable unTintedImage = tabIcon.getDrawable();
                        Drawable tintedImage = DrawableCompat.wrap(unTintedImage);
                        // The first state, the negated state_selected, matches unselected tabs and
                        // gives them the theme's secondary text colour; selected tabs get
                        // colorAccent; order matters because the first matching state wins.
                        ColorStateList tintList = new ColorStateList(
                                new int[][] {
                                        new int[] { -android.R.attr.state_selected },
                                        new int[] { android.R.attr.state_selected }
                                },
                                new int[] {
                                        AppResources.getThemedColor(subChild.getContext(), android.R.attr.textColorSecondary),
                                        AppResources.getThemedColor(subChild.getContext(), R.attr.colorAccent)
                                }
                        );

                        // Tint the icons when selected and unselected.
                        if (Build.VERSION.SDK_INT >= 21) {
                            // Drawable.setTintList exists from API 21; on older devices the icon
                            // is set back without a tint.
                            tintedImage.setTintList(tintList);
                        }
                        tabIcon.setImageDrawable(tintedImage);

                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tabIcon.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                    }
                }
            }
        } catch (Exception ignored) { }

        // Added after styling and before the initial selection below, so selecting the alerts tab
        // also moves the pager to page 2 through onTabSelected.
        tabLayout.addOnTabSelectedListener(new PagerTabListener(this));

        // If the launch-to-alerts flag is set, clear it and navigate to the third tab.
        if (AppPrefs.prefs.getBoolean("LaunchToAlerts", false)) {
            // Cleared before navigating, so the flag applies to one launch only.
            AppPrefs.putBoolean("LaunchToAlerts", false);
            TabLayout.Tab alertsTab = tabLayout.getTabAt(2);
            if (alertsTab != null) {
                alertsTab.select();
            }

            // Tab 2 is already selected by the line above, so highlightTab only applies the scale
            // animation.
            highlightTab(2);
            // Cleared so that onViewStateRestored, which runs after this, does not send the pager
            // back to page 0.
            restoreToFirstTab = false;

        } else {
            TabLayout.Tab conditionsTab = tabLayout.getTabAt(0);
            if (conditionsTab != null) {
                conditionsTab.select();
            }

            // Applies the enlarged scale to the first tab, which select() alone does not do.
            highlightTab(0);
        }

        return v;
    }

    /**
     * Removes both listeners and drops every view and page reference; PagerTabListener and
     * handleBackPressed treat the null fields as nothing to do, and the superclass clears the view
     * cache.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        if (pager != null) {
            pager.clearOnPageChangeListeners();
        }
        if (tabLayout != null) {
            tabLayout.clearOnTabSelectedListeners();
        }
        tabLayout = null;
        pager = null;
        conditionsFragment = null;
        mapFragment = null;
        alertsFragment = null;
        reportFragment = null;
    }

    /**
     * Runs after onCreateView; it either returns to the first page once when restoreToFirstTab is
     * set, or, when the pager sits on the map page, refreshes the map now or defers the refresh.
     */
    @Override public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (restoreToFirstTab) {
            restoreToFirstTab = false;
            setCurrentPage(0);

        } else if (pager.getCurrentItem() == 1) {
            if (mapFragment == null) {
                // The map page is not yet created; the adapter refreshes it with
                // pendingMapLayer when it is instantiated.
                pendingMapRefresh = true;
            } else {
                mapFragment.refreshMap();
            }
        }
    }

    /**
     * Uses the pager's default smooth scroll, while goToPage lets the caller choose.
     */
    public void setCurrentPage(int page) {
        if (pager != null) {
            pager.setCurrentItem(page);
        }
    }

    public void goToPage(int page, boolean smoothScroll) {
        if (pager != null) {
            pager.setCurrentItem(page, smoothScroll);
        }
    }

    public boolean isPageSelected(int page) {
        if (pager != null) {
            return page == pager.getCurrentItem();
        }
        // Without a pager, only the first page counts as selected
        return (page == 0);
    }

    /**
     * Makes tabIndex the selected tab and animates it to 1.1 scale while returning the others to
     * 1.0 over 250 ms.
     */
    public final void highlightTab(int tabIndex) {
        if (tabLayout == null) return;

        // If currently selected tab is not at the index selected
        if (tabIndex != tabLayout.getSelectedTabPosition()) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
            if (tab != null) {
                // select() fires onTabSelected, which moves the pager to the same page.
                tab.select();
            }
        }

        ViewGroup tabsGroup = (ViewGroup) tabLayout.getChildAt(0);
        // The count 4 matches getCount, one tab view per page.
        for (int i = 0; i < 4; i++) {
            View tab = tabsGroup.getChildAt(i);
            if (i != tabIndex) {
                // Animations start from the current scale, so repeated calls leave the selected
                // tab at 1.1 and the rest at 1.0.
                tab.animate().scaleX(1.0f).scaleY(1.0f).setDuration(250).start();
            } else {
                tab.animate().scaleX(1.1f).scaleY(1.1f).setDuration(250).start();
            }
        }
    }

    // <editor-fold> -- INNER CLASSES --

    public interface ScrollToTopListener {
        /**
         * Implemented by pages that can scroll their content back to the start when their tab is
         * reselected.
         */
        void scrollToTop();
    }

    /**
     * An inner, non-static class, so it can write the page fields of the enclosing TabsFragment.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Only called when the fragment manager has no fragment for the position; any position
         * from 3 upward yields a ReportFragment.
         */
        @Override public Fragment getItem(int position) {
            switch (position) {
                case 0: return new ForecastTabFragment();
                case 1: return new WeatherGlobeFragment();
                case 2: return new NotificationSettingsFragment();
                default: return new ReportFragment();
            }
        }

        /**
         * super returns either a fragment the fragment manager restored or a new one from getItem,
         * so the fields are set here, where both cases pass, rather than in getItem.
         */
        @Override public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    conditionsFragment = (ForecastTabFragment) fragment;
                    break;
                case 1:
                    mapFragment = (WeatherGlobeFragment) fragment;
                    // Delivers a map refresh deferred while the map page did not exist, then
                    // clears the request so it runs once.
                    if (pendingMapRefresh) {
                        pendingMapRefresh = false;
                        mapFragment.refreshLayers(pendingMapLayer, true);
                        pendingMapLayer = null;
                    }
                    break;
                case 2:
                    alertsFragment = (NotificationSettingsFragment) fragment;
                    break;
                case 3:
                    reportFragment = (ReportFragment) fragment;
                    break;
            }
            return fragment;
        }

        /**
         * Nulls the matching field so other code sees the page as gone.
         */
        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            switch (position) {
                case 0:
                    conditionsFragment = null;
                    break;
                case 1:
                    mapFragment = null;
                    break;
                case 2:
                    alertsFragment = null;
                    break;
                case 3:
                    reportFragment = null;
                    break;
            }
        }

        @Override public int getCount() {
            return 4;
        }

        /**
         * Titles are generic, e.g. position 0 gives "Section 1".
         */
        @Override public CharSequence getPageTitle(int position) {
            return "Section " + (position + 1);
        }
    }
    // </editor-fold>
}
