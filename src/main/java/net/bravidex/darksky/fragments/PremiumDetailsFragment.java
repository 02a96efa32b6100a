/*
 * Shows a four-page swipeable premium tour in a ViewPager whose adapter builds one
 * PremiumDetailsPageFragment per position, with a row of four indicator images restyled whenever a
 * page is selected. setInitialPage chooses the starting page, and each onResume moves the pager
 * there and syncs the indicators. Each indicator update that runs also sets the analytics screen
 * name. Creating the view marks the splash as shown and, for a user recorded as having canceled
 * premium, swaps in subscribe-now and no-trial wording. onDestroyView drops the pager and
 * indicator references, after which setPageIndicator returns early.
 */
package net.bravidex.darksky.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.bravidex.darksky.R;
import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.util.Analytics;

public class PremiumDetailsFragment extends Fragment {
    public static final String TAG = "PremiumDetails";

    /**
     * Shared by the indicator array, the indicator loop and the adapter's getCount; the four
     * indicator lookups in onCreateView are written out by hand and must match this count.
     */
    public static final int NPAGES = 4;

    /**
     * Page index applied on every onResume; it stays 0 unless setInitialPage was called.
     */
    private int initialPage = 0;

    private ViewPager viewPager;

    private ImageView[] pageIndicators = new ImageView[NPAGES];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.premium_details, container, false);

        // Reallocated on each view creation because onDestroyView sets the array to null.
        pageIndicators = new ImageView[NPAGES];
        pageIndicators[0] = (ImageView) rootView.findViewById(R.id.indicatorPage1);
        pageIndicators[1] = (ImageView) rootView.findViewById(R.id.indicatorPage2);
        pageIndicators[2] = (ImageView) rootView.findViewById(R.id.indicatorPage3);
        pageIndicators[3] = (ImageView) rootView.findViewById(R.id.indicatorPage4);

        viewPager = (ViewPager) rootView.findViewById(R.id.pagerSplash);

        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.premium_details_view_pager_padding));
        viewPager.setAdapter(new AppSectionsPagerAdapter(getChildFragmentManager()));
        // Keeps the indicators and the analytics screen in step with swipes; onResume also calls
        // setPageIndicator itself, because setting the item that is already current does not
        // report a selection.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setPageIndicator(position);
            }
        });

        if (Settings.canceledPremium()) {
            Button button = (Button) rootView.findViewById(R.id.premiumBuy);
            button.setText(R.string.premium_details_subscribe_now);
            TextView trialText = (TextView) rootView.findViewById(R.id.premiumSentence);
            trialText.setText(getString(R.string.premiumTopNoTrial));
        }

        // Recorded as soon as the view is built, so the splash counts as shown even if the user
        // leaves without paging.
        Settings.setSplashShown(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back resets the pager to initialPage rather than to the
        // page last viewed.
        viewPager.setCurrentItem(initialPage);
        setPageIndicator(initialPage);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener stops swipes calling setPageIndicator on the discarded view;
        // nulling both fields then makes setPageIndicator return early.
        if (viewPager != null)
            viewPager.clearOnPageChangeListeners();
        viewPager = null;
        pageIndicators = null;
    }

    /**
     * Takes effect at the next onResume; a value outside 0 to 3 leaves every indicator unselected
     * in setPageIndicator.
     */
    public void setInitialPage(int pos) {
        initialPage = pos;
    }

    /**
     * Marks only the indicator at pos as selected and resets the rest, e.g. pos 2 gives indicators
     * 0, 1 and 3 the plain drawable, then names the screen with the zero-based index, such as
     * Premium Details Page 2.
     */
    private void setPageIndicator(int pos) {
        if (pageIndicators == null) return;
        for (int p = 0; p < NPAGES; p++)
            pageIndicators[p].setBackgroundResource(p == pos ? R.drawable.page_indicator_selected : R.drawable.page_indicator);
        Analytics.setScreen("Premium Details Page " + pos);
    }

    /**
     * Static, so it holds no reference to the outer fragment; pages live in the child fragment
     * manager, and getItem is called only for a position that has no fragment yet.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Each position 0 to 3 maps to the same page index; getCount caps positions at NPAGES,
            // so the default branch is reached only if that count grows.
            switch (i) {
                case 0:
                    return PremiumDetailsPageFragment.newInstance(0);
                case 1:
                    return PremiumDetailsPageFragment.newInstance(1);
                case 2:
                    return PremiumDetailsPageFragment.newInstance(2);
                case 3:
                    return PremiumDetailsPageFragment.newInstance(3);
                default:
                    return PremiumDetailsPageFragment.newInstance(4);
            }
        }

        @Override
        public int getCount() {
            return NPAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are one-based, e.g. position 0 gives Section 1.
            return "Section " + (position + 1);
        }
    }
}
