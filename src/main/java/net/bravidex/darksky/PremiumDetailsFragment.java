/*
 * Shows a four-page premium introduction in a pager with one dot indicator per page. The adapter
 * builds each page as a PremiumDetailsPageFragment for its index. Page changes update the dots and
 * report the page to Analytics. onResume jumps to initialPage, so setInitialPage must be called
 * before the fragment resumes to take effect. Users whose premium was cancelled see a subscribe
 * button and different text, and opening the view records that the splash was shown.
 */
package net.bravidex.darksky;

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

public class PremiumDetailsFragment extends Fragment {
    public static final String TAG = "PremiumDetails";

    public static final int NPAGES = 4;

    /**
     * The buyButton declared inside onCreateView is a separate local variable, so this static
     * field is not assigned in this class.
     */
    public static Button buyButton;

    private View rootView;
    private ViewPager viewPager;
    /**
     * This is applied on every onResume, so returning to this fragment goes back to this page
     * rather than the last one viewed.
     */
    private int initialPage = 0;

    /**
     * setPageIndicator walks all NPAGES entries, so each indicator view must be present in the
     * premium_details layout.
     */
    private ImageView[] pageIndicators = new ImageView[NPAGES];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.premium_details, container, false);

        // Setup the page dots
        pageIndicators[0] = (ImageView) rootView.findViewById(R.id.indicatorPage1);
        pageIndicators[1] = (ImageView) rootView.findViewById(R.id.indicatorPage2);
        pageIndicators[2] = (ImageView) rootView.findViewById(R.id.indicatorPage3);
        pageIndicators[3] = (ImageView) rootView.findViewById(R.id.indicatorPage4);

        viewPager = (ViewPager) rootView.findViewById(R.id.pagerSplash);
        // The child fragment manager is used because the page fragments are nested inside this
        // fragment.
        viewPager.setAdapter(new AppSectionsPagerAdapter(getChildFragmentManager()));
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setPageIndicator(position);
            }
        });

        // If we canceled our premium previously, the user gets a different offer
        if (MainActivity.canceledPremium()) {
            // Change both the button and the text above the page
            Button buyButton = (Button) rootView.findViewById(R.id.premiumBuy);
            buyButton.setText("SUBSCRIBE NOW");

            TextView textView = (TextView) rootView.findViewById(R.id.premiumSentence);
            textView.setText(getString(R.string.premiumTopNoTrial));
        }

        // Save so we don't forever show
        Settings.setSplashShown(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        viewPager.setCurrentItem(initialPage);
        // Calling this directly means the dots and Analytics reflect initialPage even when the
        // pager reports no page change.
        setPageIndicator(initialPage);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setInitialPage(int pos) {
        initialPage = pos;
    }

    /**
     * Gives the selected background to the dot at pos and the plain one to the rest, then reports
     * the page name; pos 2, for example, becomes "Premium Details Page 2". If pos is outside 0 to
     * 3, every dot is plain.
     */
    private void setPageIndicator(int pos) {

        for (int p=0;p<NPAGES;p++) {
            pageIndicators[p].setBackgroundResource(p == pos ? R.drawable.page_indicator_selected : R.drawable.page_indicator);
        }
        Analytics.setScreen("Premium Details Page "+pos);
    }

    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        /**
         * Each index i is turned into newInstance(i), and the instance created first in each case
         * is replaced. getCount keeps the pager's positions to 0 through NPAGES-1.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment;
            switch (i) {
                case 0:
                    fragment = new PremiumDetailsPageFragment();
                    fragment = PremiumDetailsPageFragment.newInstance(0);
                    break;
                case 1:
                    fragment = new PremiumDetailsPageFragment();
                    fragment = PremiumDetailsPageFragment.newInstance(1);
                    break;
                case 2:
                    fragment = new PremiumDetailsPageFragment();
                    fragment = PremiumDetailsPageFragment.newInstance(2);
                    break;
                case 3:
                    fragment = new PremiumDetailsPageFragment();
                    fragment = PremiumDetailsPageFragment.newInstance(3);
                    break;
                default:
                    fragment = new PremiumDetailsPageFragment();
                    fragment = PremiumDetailsPageFragment.newInstance(4);
                    break;
            }
            return fragment;

        }

        @Override
        public int getCount() {
            return NPAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles count from 1, so position 0 becomes "Section 1".
            return "Section " + (position + 1);
        }
    }

}
