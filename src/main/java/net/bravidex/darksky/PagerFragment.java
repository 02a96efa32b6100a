/*
 * Builds the main screen: a five-page pager tied to a five-tab TabLayout with custom tab views,
 * plus the toolbar and settings icon. It stores the pager, map curtain, toolbar, toolbar title and
 * tab layout in static MainActivity fields, so other code reaches these views through
 * MainActivity. Selecting a tab moves the pager, and each page change re-styles the tabs, shows or
 * hides the toolbar, and reports the screen to Analytics. MainActivity.settingsIcon and
 * MainActivity.tabIcons must be set before onCreateView runs, because both are used without a null
 * check.
 */
package net.bravidex.darksky;

import net.bravidex.darksky.ui.NonSwipeableViewPager;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class PagerFragment extends Fragment {

    /**
     * The same pager object is also stored in MainActivity.viewPager, so changes made through
     * either field affect the one pager.
     */
    public NonSwipeableViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean premium = MainActivity.isPremium;
        inflater.inflate(R.layout.pager, container, false);
        View rootView = inflater.inflate(R.layout.pager, container, false);

        viewPager = (NonSwipeableViewPager) rootView.findViewById(R.id.pager);
        MainActivity.viewPager = viewPager;
        MainActivity.mapCurtain = (View) rootView.findViewById(R.id.mapCurtain);
        MainActivity.AppSectionsPagerAdapter mAppSectionsPagerAdapter = new MainActivity.AppSectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(mAppSectionsPagerAdapter);
        viewPager.setCurrentItem(0);
        // With five pages, a limit of four on each side keeps every page alive once it has been
        // created, so switching tabs does not rebuild page fragments.
        viewPager.setOffscreenPageLimit(4);

        MainActivity.toolbar = rootView.findViewById(R.id.toolbar);
        MainActivity.toolbarTitle = (TextView) MainActivity.toolbar.findViewById(R.id.toolbar_title);
        MainActivity.toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.search(v,true);
            }
        });

        // setColorFilter changes the shared settingsIcon drawable itself, so any other view
        // showing that drawable gets the same tint.
        MainActivity.settingsIcon.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
        ImageView setting = (ImageView) rootView.findViewById(R.id.imageViewSettings);
        setting.setImageDrawable(MainActivity.settingsIcon);
        setting.setAlpha(0.30f);

        // Index order must match the adapter's pages and MainActivity.tabIcons, because tab i,
        // page i and icon i are tied together by position.
        String[] tabtitles = new String[]{"TODAY", "WEEK", "MAP", "ALERTS", "REPORT"};

        Drawable img = MainActivity.tabIcons[0];
        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(img, ImageSpan.ALIGN_BOTTOM);
        SpannableString sb = new SpannableString("   \n" + tabtitles[0]);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        MainActivity.tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        // Exactly five tabs are added, in order, to match the five titles, the loop bound of 5
        // below and the loop in highlightTab.
        MainActivity.tabLayout.addTab(MainActivity.tabLayout.newTab());
        MainActivity.tabLayout.addTab(MainActivity.tabLayout.newTab());
        MainActivity.tabLayout.addTab(MainActivity.tabLayout.newTab());
        MainActivity.tabLayout.addTab(MainActivity.tabLayout.newTab());
        MainActivity.tabLayout.addTab(MainActivity.tabLayout.newTab());

        // Each tab gets the tab_title layout as its custom view. If any step throws, a toast shows
        // the error and the loop stops, so the later tabs keep no custom view.
        for (int i = 0; i < 5; i++) {
            try {
                MainActivity.tabLayout.getTabAt(i).setCustomView(R.layout.tab_title);
                View v = MainActivity.tabLayout.getTabAt(i).getCustomView();
                TextView tabtitle = (TextView) v.findViewById(R.id.tabtitle);
                ImageView tabimg = (ImageView) v.findViewById(R.id.tabimg);
                // Narrow screens, with dpWidth below 360, switch the title to the condensed
                // typeface so that five titles fit across.
                if (MainActivity.dpWidth < 360)
                    tabtitle.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
                tabtitle.setText(tabtitles[i]);
                tabimg.setImageDrawable(MainActivity.tabIcons[i]);

            } catch (Exception e) {
                Toast.makeText(getContext(), "Error: " + e.toString(), Toast.LENGTH_LONG).show();
                break;
            }
        }

        viewPager.setPagingEnabled(false);
        viewPager.setPageTransformer(false, new FadePageTransformer());

        // Every page change re-highlights the matching tab. Pages 0 and 1 also reset scrolling and
        // show the toolbar, page 2 refreshes the map and hides the toolbar, and pages 3 and 4 hide
        // it. Positions outside 0 to 4 only get the highlight.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                highlightTab(position);
                if (position == 0) {
                    resetScroll();
                    MainActivity.toolbar.setVisibility(View.VISIBLE);
                    Analytics.setScreen("Today Screen");
                } else if (position == 1) {
                    resetScroll();
                    MainActivity.toolbar.setVisibility(View.VISIBLE);
                    Analytics.setScreen("Week Screen");
                } else if (position == 2) {
                    // This runs every time the map page is selected. Unlike resetScroll, there is
                    // no null check, so mapFragment must already exist by then.
                    MainActivity.mapFragment.update();
                    MainActivity.toolbar.setVisibility(View.GONE);
                    Analytics.setScreen("Map Screen");
                }
                else if (position == 3) {
                    MainActivity.toolbar.setVisibility(View.GONE);
                    Analytics.setScreen("Alerts Screen");
                }
                else if (position == 4) {
                    MainActivity.toolbar.setVisibility(View.GONE);
                    Analytics.setScreen("Report Screen");
                }
            }
        });

        MainActivity.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Passing false makes the pager jump straight to the page without a smooth scroll.
                // The page-change listener above then does the highlighting and the toolbar work.
                viewPager.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // These colours apply to the TabLayout's own text; the custom title views are coloured by
        // highlightTab.
        MainActivity.tabLayout.setTabTextColors(0xff000000, Color.parseColor("#4a81ff"));

        if (Settings.getLaunchToAlerts()) {
            // The flag is cleared before the tab is selected, so a launch into Alerts happens only
            // once.
            Settings.setLaunchToAlerts(false);
            MainActivity.tabLayout.getTabAt(3).select();
            highlightTab(3);
            Analytics.setScreen("Alerts Screen");

        } else {
            MainActivity.tabLayout.getTabAt(0).select();
            // highlightTab is called directly, so tab 0 is styled even when selecting it does not
            // count as a change for the tab or pager listeners.
            highlightTab(0);
            Analytics.setScreen("Today Screen");
        }

        return rootView;
    }

    /**
     * Expects position to be 0 to 4 and every tab to have a custom view. The chosen tab's title
     * and icon turn blue and its view scales to 1.1 over 250 ms. Each other tab turns black and
     * scales back to 1.0, so only one tab looks enlarged at a time.
     */
    public void highlightTab(int position) {
        View v = MainActivity.tabLayout.getTabAt(position).getCustomView();
        TextView tabtitle = (TextView) v.findViewById(R.id.tabtitle);
        ImageView tabimg = (ImageView) v.findViewById(R.id.tabimg);

        tabtitle.setTextColor(Color.parseColor("#316fff"));
        Drawable img = MainActivity.tabIcons[position];
        // The colour filter changes the shared drawable in tabIcons, so the last tint applied
        // wins wherever it is shown.
        img.setColorFilter(Color.parseColor("#316fff"), PorterDuff.Mode.SRC_ATOP);
        tabimg.setImageDrawable(img);

        ObjectAnimator selectedScaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.1f);
        ObjectAnimator selectedScaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.1f);
        selectedScaleX.setDuration(250);
        selectedScaleY.setDuration(250);

        AnimatorSet selectedScaleSet = new AnimatorSet();
        selectedScaleSet.play(selectedScaleX).with(selectedScaleY);
        selectedScaleSet.start();

        ObjectAnimator scaleUPX1 = new ObjectAnimator();
        ObjectAnimator scaleUPY1 = new ObjectAnimator();
        AnimatorSet unselectedScaleSet = new AnimatorSet();

        for (int i = 0, j = 0; i < 5; i++) {
            if (i != position) {
                View v2 = MainActivity.tabLayout.getTabAt(i).getCustomView();
                TextView tabtitle2 = (TextView) v2.findViewById(R.id.tabtitle);
                ImageView tabimg2 = (ImageView) v2.findViewById(R.id.tabimg);

                tabtitle2.setTextColor(0xff000000);
                Drawable img2 = MainActivity.tabIcons[i];
                img2.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
                tabimg2.setImageDrawable(img2);

                ObjectAnimator scaleDOWNX1 = ObjectAnimator.ofFloat(v2, "scaleX", 1.0f);
                ObjectAnimator scaleDOWNY1 = ObjectAnimator.ofFloat(v2, "scaleY", 1.0f);
                scaleDOWNX1.setDuration(250);
                scaleDOWNY1.setDuration(250);

                unselectedScaleSet.play(scaleDOWNX1).with(scaleDOWNY1);
                unselectedScaleSet.start();

                j++;
            }
        }
    }

    /**
     * The null checks cover fragments that have not been created yet, which leaves nothing to
     * reset.
     */
    private void resetScroll() {
        if (MainActivity.weekFragment != null)
            MainActivity.weekFragment.resetScroll();
        if (MainActivity.daySummary != null)
            MainActivity.daySummary.resetScroll();
    }
}
