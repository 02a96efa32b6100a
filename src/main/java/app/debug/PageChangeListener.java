/*
 * Keeps the tabs in step with the pager: each selection is passed to TabsFragment.selectTab.
 * Selecting page 1 hands any pending layer to the map fragment.
 */
package app.debug;

import app.map.WeatherLayer;

import androidx.viewpager.widget.ViewPager;

public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    public final TabsFragment tabsFragment;

    public PageChangeListener(TabsFragment tabsFragment) {
        this.tabsFragment = tabsFragment;
    }

    @Override
    public void onPageSelected(int position) {
        TabsFragment.selectTab(tabsFragment, position);

        // Hand the pending layer to the map page once it is selected
        if (position == 1) {
            if (tabsFragment.mapFragment != null) {
                WeatherLayer layer = tabsFragment.pendingMapLayer;
                tabsFragment.mapFragment.refreshLayers(
                    layer,
                    layer != null
                );
                // Cleared only when the map fragment exists, so the layer stays pending until
                // then.
                tabsFragment.pendingMapLayer = null;
            }
        }
    }
}
