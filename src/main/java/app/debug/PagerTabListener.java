/*
 * Routes tab-strip events from a TabsFragment to its pager and pages: selecting a tab jumps the
 * owner's ViewPager to the same index without animation, and reselecting the current tab asks that
 * page to scroll back to the top. The owner's pager and page fields are read at event time, not
 * cached. So this relies on TabsFragment keeping them current and nulling them when views or pages
 * go away, and a null field turns the event into a no-op.
 */
package app.debug;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class PagerTabListener implements TabLayout.OnTabSelectedListener {

    public final TabsFragment owner;

    public PagerTabListener(TabsFragment owner) {
        this.owner = owner;
    }

    // Called on tab selection
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        ViewPager pager = owner.pager;
        if (pager != null) {
            // Passing false skips the slide animation; tab index and page index are taken as the
            // same, so tab 2 opens page 2.
            pager.setCurrentItem(tab.getPosition(), false);
        }
    }

    // Called when tab is already selected and reselected
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Position 1 has no case, so reselecting that tab does nothing.
        switch (tab.getPosition()) {
            case 0:
                // Conditions
                TabsFragment.ScrollToTopListener conditionsFragment = owner.conditionsFragment;
                // The page fields stay null until the pager adapter instantiates that page, and
                // are nulled again when it is destroyed.
                if (conditionsFragment != null) {
                    conditionsFragment.scrollToTop();
                }
                break;

            case 2:
                // Alerts
                TabsFragment.ScrollToTopListener alertsFragment = owner.alertsFragment;
                if (alertsFragment != null) {
                    alertsFragment.scrollToTop();
                }
                break;

            case 3:
                // Report
                TabsFragment.ScrollToTopListener reportFragment = (TabsFragment.ScrollToTopListener) owner.reportFragment;
                if (reportFragment != null) {
                    reportFragment.scrollToTop();
                }
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }
}
