/*
 * Hosts five pages (today, week, map, alerts, report) in a pager that is driven only by a tab
 * strip, under a toolbar that can fade and an overflow popup with share and settings. onCreateView
 * builds the toolbar, popup, pager and tabs in that order, then opens either the alerts or the
 * today tab depending on a one-shot launch setting. Tabs and pages drive each other: a tab click
 * sets the pager item, and the pager's page listener recolours the tabs, shows or hides the
 * toolbar and records the analytics screen. The pager adapter keeps references to the day, week
 * and map fragments while they are attached, and forecasts received through the listener are
 * pushed into whichever of those exist. onDestroyView drops every view reference, so most methods
 * check for null and do nothing once the view is gone.
 */
package net.bravidex.darksky.fragments;

import app.debug.ReportFragment;
import app.util.AppResources;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import net.bravidex.darksky.MainActivity;
import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;
import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.LocationTracker;
import net.bravidex.darksky.tasks.ShareImageTask;
import net.bravidex.darksky.ui.CurrentLocationImageSpan;
import net.bravidex.darksky.ui.DarkSkyTextView;
import net.bravidex.darksky.FadePageTransformer;
import net.bravidex.darksky.ui.NonSwipeableViewPager;
import net.bravidex.darksky.util.Analytics;
import net.bravidex.darksky.util.DLog;
import net.bravidex.darksky.util.DarkSkyUtil;

/**
 * Implements the forecast listener to send data on to the child pages, the dialog click listener
 * for the share chooser rows, and the view click listener for the toolbar and popup items.
 */
public class PagerFragment extends Fragment
        implements Forecast.ForecastListener, DialogInterface.OnClickListener, View.OnClickListener {
    public static final String TAG = "PagerFragment";
    /**
     * These indexes serve as both tab positions and pager page positions. getItem,
     * instantiateItem, highlightTab and the page listener all rely on exactly these five values, 0
     * to 4, in this order, which also matches tabTitles and tabIcons.
     */
    public static final int TODAY_TAB = 0;
    public static final int WEEK_TAB = 1;
    public static final int MAP_TAB = 2;
    public static final int ALERTS_TAB = 3;
    public static final int REPORT_TAB = 4;
    private NonSwipeableViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Set by the adapter when a page is created or reattached and cleared when it is destroyed, so
     * it can be null at any time; each use below checks for null first.
     */
    private DaySummaryFragment daySummary;
    private MapActivityFragment mapFragment;
    /**
     * Set in onViewStateRestored when the map page is current but its fragment is not attached
     * yet; instantiateItem consumes it and calls update once.
     */
    private boolean restoreMap;
    private WeekFragment weekFragment;
    private View toolbar;
    private TextView toolbarTitle;
    private View popupMenu;
    private View popupMenuCloseView;
    /**
     * Latest value from onForecastChanged, possibly null. Pages created later receive it from the
     * adapter, and the share actions pass it on.
     */
    private Forecast forecast;
    /**
     * Loaded lazily on first use and not cleared in onDestroyView, so both animations are reused
     * across view recreations.
     */
    private Animation mScaleInAnimation;
    private Animation mScaleOutAnimation;
    private Drawable[] tabIcons;
    /**
     * One-shot request set by openToFirstTab(). It is consumed in onViewStateRestored and
     * discarded in onCreateView when the alerts launch flag takes priority.
     */
    private boolean openToFirstTab;

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.pager, container, false);
        // Order matters here: highlightTab below needs tabLayout and tabIcons, which only
        // initTabLayout sets, and the tab listener needs the pager to exist so it can forward
        // selections to it.
        initToolbarViews(result);
        initPopupMenu(result);
        initViewPager(result);
        initTabLayout(result);

        // The flag is cleared before it is used, so only this one view creation opens on alerts
        // and later recreations open on today. Selecting tab 3 runs onTabSelected, which moves the
        // pager and fires onPageSelected.
        if (Settings.getLaunchToAlerts()) {
            Settings.setLaunchToAlerts(false);
            tabLayout.getTabAt(ALERTS_TAB).select();
            highlightTab(ALERTS_TAB);
            Analytics.setScreen("Alerts Screen");
            openToFirstTab = false; // reset any request
        } else {
            // Tab 0 is already selected from the first addTab, so select() only reports a
            // reselect, and the pager stays on page 0 without firing onPageSelected. The explicit
            // highlightTab call is what colours and scales the tabs in this case.
            tabLayout.getTabAt(TODAY_TAB).select();
            highlightTab(TODAY_TAB);
            Analytics.setScreen("Today Screen");
        }

        return result;
    }

    @Override public void onResume() {
        super.onResume();
        // The welcome dialog is offered only to non-subscribers who have not yet seen the splash.
        // Posting on the root view delays it by one second and does nothing if there is no view.
        if (!DarkSkyApp.subscribed && !Settings.getSplashShown()) {
            // show dialog after a delay
            if (null != getView()) {
                getView().postDelayed(new Runnable() {
                    @Override public void run() {
                        showWelcomeDialog();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Runs after the pager's saved page has been restored, so a pending openToFirstTab request can
     * override that page here. Otherwise a restored map page is refreshed now if its fragment is
     * attached, or flagged for instantiateItem to refresh if it is not.
     */
    @Override public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // restore view pager state
        if (openToFirstTab) {
            openToFirstTab = false; // reset request
            goToTab(PagerFragment.TODAY_TAB);
        } else {
            if (viewPager.getCurrentItem() == PagerFragment.MAP_TAB) {
                if (mapFragment == null) {
                    restoreMap = true;
                } else {
                    mapFragment.update();
                }
            }
        }
    }

    /**
     * Listeners are removed and every view and child-page reference is dropped, so nothing keeps
     * the old hierarchy alive. The forecast, the animations and openToFirstTab survive until the
     * next view is created.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        if (viewPager != null) viewPager.clearOnPageChangeListeners();
        if (tabLayout != null) tabLayout.clearOnTabSelectedListeners();

        tabLayout = null;
        toolbar = null;
        toolbarTitle = null;
        viewPager = null;
        daySummary = null;
        weekFragment = null;
        mapFragment = null;
        tabIcons = null;
        popupMenu = null;
        popupMenuCloseView = null;
    }

    /**
     * Returns false, so the host handles back, only when there is no pager or today is showing. On
     * the week page the week fragment gets the first chance to consume back. In every other case
     * the pager jumps to today without animation and back counts as handled; for example, back on
     * the map page goes to page 0 and returns true.
     */
    public boolean onBackPressed() {
        boolean handled = true;
        if (viewPager == null || viewPager.getCurrentItem() == TODAY_TAB) {
            handled = false;
        } else if (viewPager.getCurrentItem() != WEEK_TAB ||
                weekFragment == null || !weekFragment.onBackPressed()) {
            // goto today, on back
            goToTab(TODAY_TAB, false);
        }
        return handled;
    }

    /**
     * Tints the chosen tab's label and icon blue and grows its custom view to 1.1x over 250 ms,
     * then tints every other tab black and scales it back to 1x. position must be 0 to 4, and each
     * tab must already carry the custom view set in initTabLayout.
     */
    public void highlightTab(int position) {
        if (tabLayout == null) {
            return;
        }
        // When the page changed through goToTab, the tab is still at the old position. Selecting
        // it fires onTabSelected, which sets the pager to the page it already shows, so no second
        // onPageSelected follows.
        if (position != tabLayout.getSelectedTabPosition()) {
            tabLayout.getTabAt(position).select();
        }
        View customTabView = tabLayout.getTabAt(position).getCustomView();
        TextView tabTextView = customTabView.findViewById(R.id.tabtitle);
        ImageView tabImageView = customTabView.findViewById(R.id.tabimg);

        tabTextView.setTextColor(Color.parseColor("#316fff"));
        Drawable drawable = tabIcons[position];
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        drawable.mutate().setColorFilter(Color.parseColor("#316fff"), PorterDuff.Mode.SRC_ATOP);
        tabImageView.setImageDrawable(drawable);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(customTabView, "scaleX", 1.1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(customTabView, "scaleY", 1.1f);
        scaleX.setDuration(250);
        scaleY.setDuration(250);

        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.play(scaleX).with(scaleY);

        scaleSet.start();

        // a single set is shared by all the other tabs
        scaleSet = new AnimatorSet();

        // The bound 5 matches getCount and the number of tabs added in initTabLayout, so adding a
        // page means changing all three.
        for (int i = 0; i < 5; i++) {
            if (i != position) {
                customTabView = tabLayout.getTabAt(i).getCustomView();
                tabTextView = customTabView.findViewById(R.id.tabtitle);
                tabImageView = customTabView.findViewById(R.id.tabimg);

                // Unselected tabs return to plain black text and icons.
                tabTextView.setTextColor(Color.BLACK);
                drawable = tabIcons[i];
                drawable.mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                tabImageView.setImageDrawable(drawable);

                scaleX = ObjectAnimator.ofFloat(customTabView, "scaleX", 1f);
                scaleY = ObjectAnimator.ofFloat(customTabView, "scaleY", 1f);
                scaleX.setDuration(250);
                scaleY.setDuration(250);

                scaleSet.play(scaleX).with(scaleY);

                scaleSet.start();
            }
        }
    }

    /**
     * Alpha falls linearly from 1 to 0 as scrollY goes from 0 to the dp limit converted to
     * pixels. For example, with a max of 100 px and a scrollY of 25, alpha is 0.75. At or
     * beyond the limit, alpha is clamped to 0 and the toolbar is hidden rather than left fully
     * transparent. A max that converts to 0 px divides by zero.
     */
    public void fadeToolbar(float fadeDistanceDp, float scrollY) {
        if (toolbar != null) {
            // The cast drops the fraction before conversion, so for example 99.9 dp is converted
            // as 99 dp.
            final float max = DarkSkyUtil.dpToPx(getContext(), (int) fadeDistanceDp);
            final float alpha = Math.max((max - scrollY) / max, 0.0f);
            if (alpha == 0.0d) {
                toolbar.setVisibility(View.GONE);
            } else {
                toolbar.setAlpha(alpha);
                toolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set openToFirstTab - will take affect in onViewStateRestored
     */
    public void openToFirstTab() {
        // Nothing changes immediately, and the request stays pending until the next
        // onViewStateRestored.
        openToFirstTab = true;
    }

    public void goToTab(int pos) {
        // Ignored once the view is destroyed. Without a smoothScroll argument, ViewPager animates
        // only after its first layout.
        if (viewPager != null) viewPager.setCurrentItem(pos);
    }

    public void goToTab(int pos, boolean smoothScroll) {
        if (viewPager != null) viewPager.setCurrentItem(pos, smoothScroll);
    }

    /**
     * Any failure is logged and swallowed. Because setSplashShown comes after show, a failed
     * attempt leaves the flag unset, and the dialog is offered again on a later resume.
     */
    public void showWelcomeDialog() {
        try {
            WelcomeDialog welcomeDialog =
                    WelcomeDialog.newInstance(DialogFragment.STYLE_NO_FRAME, R.layout.welcome_dialog);
            welcomeDialog.show(getChildFragmentManager(), "welcome");
            Settings.setSplashShown(true);
        } catch (Exception e) {
            Crashlytics.logException(e);
            DLog.e(TAG, "welcome: ", e);
        }
    }

    /**
     * Only the day and week pages that are currently attached are notified.
     */
    public void onUseDewPointSettingChange() {
        if (daySummary != null) {
            daySummary.onUseDewPointSettingChange();
        }
        if (weekFragment != null) {
            weekFragment.onUseDewPointSettingChange();
        }
    }


    ///
    /// ForecastListener Implementations
    ///
    @Override
    public void onForecastChanged(Forecast forecast) {
        // Stored even when null, so later pages and shares see the latest value. A null forecast
        // is not pushed into existing pages, which keep whatever they last showed.
        this.forecast = forecast;
        if (forecast != null) {
            if (daySummary != null) {
                daySummary.applyForecast(forecast);
            }
            if (weekFragment != null) {
                weekFragment.applyForecast(forecast);
            }
        }
    }

    @Override
    public void onAddressChanged(String address) {
        final MainActivity darkSky = (MainActivity) getActivity();
        // Skipped when the address is null, the view is gone or the fragment is detached. A host
        // without a tracker counts as not fixed, so the title gets the current-location icon.
        if (address != null && toolbarTitle != null && darkSky != null) {
            boolean fixedLocation;
            if (darkSky.locationTracker != null && darkSky.locationTracker.fixedLocation) {
                fixedLocation = true;
            } else {
                fixedLocation = false;
            }
            setTitleText(fixedLocation, address);
        }
    }


    ///
    /// OnClickListener Implementations
    ///
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the row index in the share chooser built in onClick(View): 0 current
        // conditions, 1 timeline, 2 week; any other value does nothing. Any exception or
        // OutOfMemoryError, including a host that is not MainActivity or a null tracker, is logged
        // and ends in an error toast.
        try {
            String address = ((MainActivity) getActivity()).locationTracker.getAddress();
            switch (which) {
                case 0:
                    ShareImageTask.shareCurrentAndNextHourConditions(
                            getActivity(), getContext(), forecast, address);
                    Analytics.trackEvent(
                            "share", "current", Analytics.getPremiumString());
                    break;
                case 1:
                    ShareImageTask.shareTimeline(
                            getActivity(), getContext(), forecast, address);
                    Analytics.trackEvent(
                            "share", "timeline", Analytics.getPremiumString());
                    break;
                case 2:
                    ShareImageTask.shareWeek(
                            getActivity(), getContext(), forecast, address);
                    Analytics.trackEvent(
                            "share", "week", Analytics.getPremiumString());
                    break;
            }
        } catch (OutOfMemoryError | Exception e) {
            DLog.e(TAG, "shareImage", e);
            Crashlytics.logException(e);

            ShareImageTask.showShareErrorToast(getActivity());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the popup only while it is closed. The close view is shown along with it so
            // touches outside the menu reach the close view's touch listener.
            case R.id.overflow_icon:
                if (popupMenu != null && popupMenuCloseView != null &&
                        popupMenu.getVisibility() != View.VISIBLE) {

                    if (mScaleInAnimation == null) {
                        mScaleInAnimation = AnimationUtils.loadAnimation(
                                getContext(), R.anim.scale_in);
                    }
                    popupMenuCloseView.setVisibility(View.VISIBLE);
                    popupMenu.setVisibility(View.VISIBLE);
                    popupMenu.startAnimation(mScaleInAnimation);
                }
                break;
            case R.id.toolbar_title:
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).search(true);
                }
                break;
            case R.id.popup_menu_settings:
                // The popup is hidden at once, without the scale-out animation.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).goToSettings(v);
                }
                closePopup(false);
                break;
            case R.id.popup_menu_share:
                // build items
                int shareTextResId = DarkSkyApp.subscribed ?
                        R.string.share_current_next_hour_conditions : R.string.share_current_conditions;
                // The row order here must match cases 0 to 2 in onClick(DialogInterface, int).
                final Item[] items = {
                        new Item(shareTextResId, R.drawable.share_current_conditions_icon),
                        new Item(R.string.share_timeline, R.drawable.ic_today_black_24dp),
                        new Item(R.string.share_week, R.drawable.ic_view_day_black_24dp)
                };
                // show dialog
                ListAdapter adapter = new ArrayAdapter<Item>(getContext(),
                        R.layout.share_option_text_view, R.id.share_option, items) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        // ArrayAdapter fills the text from Item.toString; this override adds the
                        // row's icon as a left compound drawable on the same TextView.
                        View view = super.getView(position, convertView, parent);
                        int iconResId = items[position].iconResId;
                        TextView textView = view.findViewById(R.id.share_option);
                        textView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
                        return view;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Passing this routes the tapped row index to onClick(DialogInterface, int).
                builder.setTitle(R.string.share_forecast).setAdapter(adapter, this).show();

                closePopup(true);
                break;
        }
    }


    ///
    /// Private Implementations
    ///
    private void initViewPager(View view) {
        viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(new AppSectionsPagerAdapter(getChildFragmentManager()));
        // With five pages, a limit of 4 keeps every page within reach of any current page; from
        // page 0, pages 1 to 4 are all within 4. So once created, pages stay attached while the
        // view exists.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setPagingEnabled(false);
        viewPager.setPageTransformer(false, new FadePageTransformer()); // fade page transition

        viewPager.addOnPageChangeListener(
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Runs for tab clicks, goToTab and back navigation alike, so the highlighting
                    // stays in step however the page changed.
                    highlightTab(position);

                    if (position == TODAY_TAB) {
                        // Today and week reset their scroll and show the toolbar again, because
                        // fadeToolbar may have hidden it. The map, alerts and report pages hide
                        // the toolbar.
                        resetScroll();
                        toolbar.setVisibility(View.VISIBLE);
                        Analytics.setScreen("Today Screen");
                    } else if (position == WEEK_TAB) {
                        resetScroll();
                        if (weekFragment != null) weekFragment.showWeekDayNux();
                        toolbar.setVisibility(View.VISIBLE);
                        Analytics.setScreen("Week Screen");
                    } else if (position == MAP_TAB) {
                        if (mapFragment != null) mapFragment.update();
                        toolbar.setVisibility(View.GONE);
                        Analytics.setScreen("Map Screen");
                    } else if (position == ALERTS_TAB){
                        toolbar.setVisibility(View.GONE);
                        Analytics.setScreen("Alerts Screen");
                    } else if (position == REPORT_TAB){
                        toolbar.setVisibility(View.GONE);
                        Analytics.setScreen("Report Screen");
                    }
                }
            });
    }

    private void initTabLayout(View view) {
        String[] tabTitles = {"TODAY", "WEEK", "MAP", "ALERTS", "REPORT"};
        tabIcons = new Drawable[] {
                ContextCompat.getDrawable(getContext(), R.drawable.ic_today_black_24dp),
                ContextCompat.getDrawable(getContext(), R.drawable.ic_view_day_black_24dp),
                ContextCompat.getDrawable(getContext(), R.drawable.ic_place_black_24dp),
                ContextCompat.getDrawable(getContext(), R.drawable.ic_notifications_black_24dp),
                ContextCompat.getDrawable(getContext(), R.drawable.ic_create_black_24dp)};
        Drawable imageDrawable = tabIcons[0];
        imageDrawable.setBounds(0, 0, imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BOTTOM);
        String text = "   \n" + tabTitles[0];
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Default text colours for unselected and selected tabs. The custom views get their
        // colours from highlightTab.
        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setTabTextColors(Color.BLACK, ContextCompat.getColor(getContext(), R.color.ds_blue));

        // The tabs are added before the selection listener is attached, so the automatic selection
        // of the first tab does not reach the pager.
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());

        try {
            int widthDp = DarkSkyUtil.dpToPx(getContext(), getResources().getDisplayMetrics().widthPixels);
            for (int i = 0; i < tabTitles.length; i++) {
                // Each tab gets the tab_title layout; highlightTab later looks up its tabtitle and
                // tabimg children.
                tabLayout.getTabAt(i).setCustomView(R.layout.tab_title);
                View customTabView = tabLayout.getTabAt(i).getCustomView();
                TextView tabTextView = customTabView.findViewById(R.id.tabtitle);
                ImageView tabImageView = customTabView.findViewById(R.id.tabimg);
                // For small screens, use a different typeface
                if (widthDp < 360) {
                    tabTextView.setTypeface(AppResources.getTypeface(getContext(), 32));
                }
                tabTextView.setText(tabTitles[i]);
                tabImageView.setImageDrawable(tabIcons[i]);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        tabLayout.addOnTabSelectedListener(
            new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (viewPager != null) {
                        // Moves the pager without animation; the resulting onPageSelected does the
                        // highlighting and toolbar work.
                        viewPager.setCurrentItem(tab.getPosition(), false);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {}

                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
            });
    }

    private void initPopupMenu(View view) {
        // Both menu rows send clicks to onClick(View).
        popupMenu = view.findViewById(R.id.pager_popup_menu);
        popupMenu.setBackground(ContextCompat.getDrawable(getContext(),
                                                          R.drawable.popup_menu_background));

        View shareOption = popupMenu.findViewById(R.id.popup_menu_share);
        View settingsOption = popupMenu.findViewById(R.id.popup_menu_settings);
        shareOption.setOnClickListener(this);
        settingsOption.setOnClickListener(this);

        // Ripple backgrounds are set only from Lollipop (API 21) on, where ripple drawables are
        // available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shareOption.setBackground(ContextCompat.getDrawable(getContext(),
                                                                R.drawable.gray_ripple_rectangle));
            settingsOption.setBackground(ContextCompat.getDrawable(getContext(),
                                                                   R.drawable.gray_ripple_rectangle));
        }

        popupMenuCloseView = view.findViewById(R.id.pager_popup_menu_close);
        // While the popup is open, touches on the close view are consumed and close the popup with
        // animation. Otherwise they are not consumed and pass on.
        popupMenuCloseView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupMenu != null && popupMenu.getVisibility() == View.VISIBLE) {
                    closePopup(true);

                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private void initToolbarViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        toolbarTitle.setOnClickListener(this);
        // This assumes the hosting activity is MainActivity. The title is left unset until
        // onAddressChanged if there is no tracker yet.
        if (((MainActivity) getActivity()).locationTracker != null) {
            LocationTracker tracker = ((MainActivity) getActivity()).locationTracker;
            setTitleText(tracker.fixedLocation, tracker.getAddress());
        }

        ImageView overFlowImageView = toolbar.findViewById(R.id.overflow_icon);
        Drawable drawable = ContextCompat.getDrawable(
                getContext(), R.drawable.ic_more_vert_black_24dp);
        // Tints the overflow icon black at alpha 77 of 255, about 30 percent.
        drawable.mutate().setColorFilter(Color.argb(77, 0, 0, 0), PorterDuff.Mode.SRC_IN);
        overFlowImageView.setImageDrawable(drawable);
        overFlowImageView.setOnClickListener(this);
    }

    /**
     * The scale-out animation and its listener are created once and reused. The popup becomes GONE
     * only when the animation ends, while the close view is hidden at once so it stops catching
     * touches.
     */
    private void closePopup(boolean animate) {
        if (popupMenu != null && popupMenuCloseView != null) {
            if (animate) {
                if (mScaleOutAnimation == null) {
                    mScaleOutAnimation = AnimationUtils.loadAnimation(
                            getContext(), R.anim.scale_out);
                    mScaleOutAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {}
                            @Override public void onAnimationEnd(Animation animation) {
                                // The view may be destroyed before the animation ends, which
                                // leaves popupMenu null.
                                if (popupMenu != null) {
                                    popupMenu.setVisibility(View.GONE);
                                }
                            }
                            @Override public void onAnimationRepeat(Animation animation) {}
                        });
                }
                popupMenu.startAnimation(mScaleOutAnimation);
            } else {
                popupMenu.setVisibility(View.GONE);
            }
            popupMenuCloseView.setVisibility(View.GONE);
        }
    }

    private void resetScroll() {
        // Called on switching to today or week, so both pages start at the top.
        if (weekFragment != null) {
            weekFragment.resetScroll();
        }
        if (daySummary != null) {
            daySummary.resetScroll();
        }
    }

    /**
     * Requires toolbarTitle to be non-null. With a tracked location, the image span replaces the
     * first of two leading spaces; for example "Paris" becomes "  Paris", with the
     * current-location icon drawn in place of index 0.
     */
    private void setTitleText(boolean fixedLocation, String address) {
        if (fixedLocation) {
            toolbarTitle.setText(address);
        } else {
            SpannableString ss = new SpannableString("  " + address);
            ss.setSpan(new CurrentLocationImageSpan(getContext()), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            toolbarTitle.setText(ss);
        }
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
     *
     */
    public class AppSectionsPagerAdapter extends FragmentPagerAdapter {
        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public Fragment getItem(int pos) {
            Fragment tab;
            switch (pos) {
                case TODAY_TAB: // 0
                    daySummary = new DaySummaryFragment();
                    if (forecast != null) {
                        daySummary.applyForecast(forecast);
                    }
                    tab = daySummary;
                    break;
                case WEEK_TAB: // 1
                    weekFragment = new WeekFragment();
                    if (forecast != null) {
                        weekFragment.applyForecast(forecast);
                    }
                    tab = weekFragment;
                    break;
                case MAP_TAB: // 2
                    mapFragment = new MapActivityFragment();
                    if (tabLayout != null && tabLayout.getSelectedTabPosition() == MAP_TAB) {
                        mapFragment.setupAllViewsWhenCreated();
                    }
                    tab = mapFragment;
                    break;
                case ALERTS_TAB: // 3
                    tab = new NotificationSettingFragment();
                    break;
                case REPORT_TAB: // 4
                    tab = new ReportFragment();
                    break;
                default:
                    tab = daySummary;
                    break;
            }

            return tab;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case TODAY_TAB:
                    daySummary = (DaySummaryFragment) fragment;
                    if (forecast != null) {
                        daySummary.applyForecast(forecast);
                    }
                    break;
                case WEEK_TAB:
                    weekFragment = (WeekFragment) fragment;
                    if (forecast != null) {
                        weekFragment.applyForecast(forecast);
                    }
                    break;
                case MAP_TAB:
                    mapFragment = (MapActivityFragment) fragment;
                    if (restoreMap) {
                        restoreMap = false;
                        mapFragment.update();
                    }
                    break;
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the reference so other methods stop calling into a detached page. Alerts and
            // report pages are not tracked.
            super.destroyItem(container, position, object);
            switch (position) {
                case TODAY_TAB:
                    daySummary = null;
                    break;
                case WEEK_TAB:
                    weekFragment = null;
                    break;
                case MAP_TAB:
                    mapFragment = null;
                    break;
            }
        }

        @Override
        public int getCount() {
            // Must match the five tab constants and the count used in highlightTab and
            // initTabLayout.
            return 5; // page count
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab strip does not read these titles; its labels come from tabTitles in
            // initTabLayout.
            return "Section " + (position + 1);
        }
    }

    /**
     * One row of the share chooser. The text is resolved from a string resource when the row is
     * built, which needs the fragment attached, and toString returns it so ArrayAdapter can
     * display it.
     */
    private class Item {
        final String text;
        final int iconResId;

        Item(int stringResId, int iconResId) {
            this.text = getString(stringResId);
            this.iconResId = iconResId;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
