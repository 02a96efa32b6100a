package app.debug;

import app.map.WeatherLayer;

import androidx.viewpager.widget.ViewPager;

public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    public final TabsFragment pager;

    public PageChangeListener(TabsFragment pager) {
        this.pager = pager;
    }

    @Override
    public void onPageSelected(int position) {
        // The selected tab is updated first, then pending arguments are handed over.
        TabsFragment.selectTab(pager, position);

        // Hand the pending layer to the map page once it is selected
        if (position == 1) {
            if (pager.mapFragment != null) {
                WeatherLayer layer = pager.pendingMapLayer;
                pager.mapFragment.refreshLayers(
                    layer,
                    layer != null
                );
                pager.pendingMapLayer = null;
            }
        }
    }
}
