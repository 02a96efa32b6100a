/*
 * Shows the main day summary: a top section with current temperature, summary, low/high,
 * feels-like, alert and next-hour text, a next-hour precipitation graph for subscribed users, and
 * a 24-hour Timeline sized to fill the rest of the screen. A forecast can arrive through
 * applyForecast at any time; it is stored, and it is only drawn once the views exist and the
 * fragment is resumed, with onResume redrawing the stored one. Scrolling shrinks and fades the top
 * groups and asks a parent PagerFragment to fade its toolbar. onDestroyView drops every view
 * reference, so callbacks and animations that may outlive the view check for null first.
 */
package net.bravidex.darksky.fragments;

import app.util.AppResources;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.Random;

import net.bravidex.darksky.MainActivity;
import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;
import net.bravidex.darksky.data.Alert;
import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.CurvedTextView;
import net.bravidex.darksky.ui.DarkSkyTextView;
import net.bravidex.darksky.ui.NextHourGraphView;
import net.bravidex.darksky.ui.Timeline;
import net.bravidex.darksky.util.Analytics;
import net.bravidex.darksky.util.DLog;
import net.bravidex.darksky.util.DarkSkyUtil;
import net.bravidex.darksky.Units;

public class DaySummaryFragment extends Fragment
{
    private static final String TAG = "DaySummary";
    /**
     * The last forecast passed to applyForecast, kept so onResume can draw it when it arrived
     * while the fragment was hidden.
     */
    public Forecast forecast;
    public Timeline timeline;
    public View rootView;
    public NestedScrollView scrollView;

    private View currentGroup;
    private View nextHourGroup;
    private View nextHourHeader;
    private NextHourGraphView graphView;

    /**
     * Full height of the next-hour graph in pixels, read from R.dimen.graph_height; the open and
     * close animations move the graph height between 0 and this value.
     */
    private int graphHeightPx;
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
    /**
     * visible is true only between onResume and onPause, and viewsCreated only between
     * onCreateView and onDestroyView; applyForecast draws only when both hold.
     */
    private boolean visible = false;
    /**
     * Scroll offset seen by the last scroll callback, so repeated notifications at the same offset
     * are not handled twice.
     */
    private float lastScrollY = 0;
    private boolean viewsCreated = false;
    /**
     * Set after the first successful resize and cleared in onCreateView, so the timeline height is
     * computed once per created view.
     */
    private boolean resized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Subscribed and free users get different layouts, and only the subscribed branch can show
        // the rate-me footer.
        if (DarkSkyApp.subscribed) {
            rootView = inflater.inflate(R.layout.fragment_day_summary_subscribed, container, false);

            // Rate Me Footer
            Random r = new Random();
            int base = 0;
            // roll is 0–99, so roll < 3 passes for 3 of the 100 values; the footer also needs at
            // least five app opens and more than threeMonths milliseconds since getLastRateTime().
            int roll = base + r.nextInt(100);
            long threeMonths = 25926;

            if (Settings.getAppOpenCount() >= 5 && ((System.currentTimeMillis() - Settings.getLastRateTime()) > threeMonths) && roll < 3 ) {
                rootView.findViewById(R.id.rateMeFooter).setVisibility(View.VISIBLE);
            }

        } else {
            rootView = inflater.inflate(R.layout.fragment_day_summary, container, false);
        }

        timeline = new Timeline(getContext(), rootView.findViewById(R.id.next24_timeline));

        // Ripple backgrounds are applied only from API 21, where ripple drawables exist; older
        // devices keep the layout's own background.
        if (Build.VERSION.SDK_INT >= 21) {
            TextView windView = (TextView) rootView.findViewById(R.id.tl_wind);
            TextView tempView = (TextView) rootView.findViewById(R.id.tl_temp);
            TextView humidityView = (TextView) rootView.findViewById(R.id.tl_humidity);
            TextView uvView = (TextView) rootView.findViewById(R.id.tl_uv);
            TextView precipView = (TextView) rootView.findViewById(R.id.tl_precip);

            windView.setBackgroundResource(R.drawable.ripple_rounded_rectangle);
            tempView.setBackgroundResource(R.drawable.ripple_rounded_rectangle);
            humidityView.setBackgroundResource(R.drawable.ripple_rounded_rectangle);
            uvView.setBackgroundResource(R.drawable.ripple_rounded_rectangle);
            precipView.setBackgroundResource(R.drawable.ripple_rounded_rectangle);
        }

        nextHourGroup = rootView.findViewById(R.id.nextHour);
        // Tapping the next-hour area opens or closes the graph for subscribers; for others it
        // records an analytics event and opens the premium details screen.
        nextHourGroup.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (DarkSkyApp.subscribed) {
                    DaySummaryFragment.this.toggleGraph(v);
                } else {
                    Analytics.trackEvent("PremiumDetails", "FromToday");
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).goToPremiumDetails();
                    }
                }
            }
        });

        nextHourHeader = rootView.findViewById(R.id.nextHourHeader);
        graphView = (NextHourGraphView) rootView.findViewById(R.id.graph);
        // A newly inflated view needs its timeline sized again, so the resize flag is cleared
        // here.
        resized = false;
        graphHeightPx = getResources().getDimensionPixelSize(R.dimen.graph_height);
        viewsCreated = true;

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        visible = true;
        // Draws a forecast that arrived while paused or before the views existed.
        if (forecast != null) {
            applyForecast(forecast);
        }

        // Posting defers resize until after the pending layout pass, when getHeight and getBottom
        // hold real values.
        rootView.post(new Runnable()
        {
            @Override
            public void run()
            {
                resize();
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();

        graphView.wobbleStop();
        visible = false;
    }

    @Override
    public void onDestroyView()
    {
        viewsCreated = false;
        // The listener sits on the scroll view's tree observer, so it is removed before the views
        // are released.
        if (scrollView != null && onScrollChangedListener != null) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        }
        super.onDestroyView();

        // Nulling the view references lets the old hierarchy be collected while the fragment
        // object lives on, and tells pending animation callbacks to do nothing.
        timeline = null;
        rootView = null;
        scrollView = null;
        graphView = null;
        nextHourHeader = null;
        nextHourGroup = null;
        currentGroup = null;
    }

    /**
     * Resizes the bottom timeline to use all the screen
     */
    public void resize()
    {
        // isAdded and getActivity guard the posted call, which can run after the fragment was
        // removed.
        if (!resized && isAdded() && getActivity() != null) {
            // return the scroll to the top (just incase it was left down)
            rootView.setScrollY(0);

            int height = rootView.getHeight();
            int bottom = rootView.getBottom();
            int nhBottom = nextHourGroup.getBottom();

            // On tall layouts (over 880dp) the timeline height is the root bottom minus 40dp minus
            // the bottom of the next-hour group; otherwise it is the root bottom minus 20dp. For
            // example, with bottom 2000px, nhBottom 900px and 40dp = 120px, the timeline gets
            // 980px.
            if (height > DarkSkyUtil.dpToPx(getContext(), 880)) {
                timeline.setHeight(bottom - DarkSkyUtil.dpToPx(getContext(), 40) - nhBottom);
            } else {
                timeline.setHeight(bottom - DarkSkyUtil.dpToPx(getContext(), 20));
            }

            resized = true;
        }
    }

    public void applyForecast(Forecast forecast)
    {
        this.forecast = forecast;

        // All four conditions must hold before views are touched; otherwise the forecast is only
        // stored and drawn later by onResume.
        if (viewsCreated && visible && isAdded() && getActivity() != null) {
            initTopSection(rootView);
            timeline.applyForecast(forecast);
            if (DarkSkyApp.subscribed) {
                graphView.applyForecast(forecast);
                // make sure the graph is showing if it should be
                if (graphView.getVisibility() != View.VISIBLE) {
                    if (forecast.isNextHourPrecip()) {
                        showGraph(true);
                    }
                }
            }
        }
    }

    public void initTopSection(View rootView)
    {
        // Reads the forecast field, not a parameter, so applyForecast must set it first.
        CurvedTextView curvedHeader = (CurvedTextView) rootView.findViewById(R.id.curvedTextView1);
        curvedHeader.setTypeface(AppResources.getTypeface(getContext(), 36));
        curvedHeader.setText(forecast.current.summary);

        TextView currentTemp = (TextView) rootView.findViewById(R.id.temperature);
        currentTemp.setText(String.valueOf(Math.round(forecast.current.temperature)));

        // Rising/Falling
        TextView rising = (TextView) rootView.findViewById(R.id.RiseFallInner);
        rising.setText(getString(R.string.day_summary_circle_and, forecast.temperatureFallRise()));

        // Low/high temperature
        TextView tempLow = (TextView) rootView.findViewById(R.id.lowTemp);
        TextView tempLowLabel = (TextView) rootView.findViewById(R.id.lowTempLabel);
        TextView tempHigh = (TextView) rootView.findViewById(R.id.highTemp);
        TextView tempHighLabel = (TextView) rootView.findViewById(R.id.highTempLabel);

        String lowString = Forecast.temperatureString(forecast.temperatureLow());
        String highString = Forecast.temperatureString(forecast.temperatureHigh());

        // Before sunset the labels show low then high; after sunset they become today and tonight,
        // with today's high in the first slot and the low in the second.
        if (forecast.beforeSunset()) {
            tempLowLabel.setText(getString(R.string.lowLabel));
            tempLow.setText(lowString);

            tempHighLabel.setText(getString(R.string.highLabel));
            tempHigh.setText(highString);
        } else {
            tempLowLabel.setText(getString(R.string.todayLabel));
            tempLow.setText(highString);

            tempHighLabel.setText(getString(R.string.tonightLabel));
            tempHigh.setText(lowString);
        }

        // Feels like
        TextView feelsShowTemp = (TextView) rootView.findViewById(R.id.feelsLike);

        double temperature = forecast.current.temperature;
        double apparentTemperature = forecast.current.apparentTemperature;
        // Feels-like appears only when apparent and actual temperature differ by more than 5°F
        // converted to the current units; for example 70 and 76 in Fahrenheit differ by 6, so the
        // rounded 76 is shown.
        double threshold = Units.fromDeltaDegreesF(5.0);
        String feelsToShow;

        if (Math.abs(apparentTemperature - temperature) > threshold) {
            feelsToShow = getString(R.string.day_summary_feels_like_desc, Math.round(apparentTemperature));
            feelsShowTemp.setText(feelsToShow);
            feelsShowTemp.setVisibility(View.VISIBLE);
        } else {
            feelsShowTemp.setVisibility(View.GONE);
        }

        // Warning
        TextView warning = (TextView) rootView.findViewById(R.id.alert);

        Alert alert = forecast.getImportantAlert();
        if (alert == null) {
            warning.setVisibility(View.GONE);
        } else {
            warning.setText(getString(R.string.day_summary_alert, alert.title()));
            warning.setVisibility(View.VISIBLE);
        }

        // Next Hour Text
        if (DarkSkyApp.subscribed) {
            // Errors building the next-hour text are reported and logged so they do not stop the
            // rest of the top section, including the scroll listener setup below.
            try {
                TextView minSummary = (TextView) rootView.findViewById(R.id.hourSummary);
                if (minSummary != null) {
                    String summaryText = forecast.nextHourText();
                    minSummary.setText(DarkSkyUtil.deOrphan(summaryText));
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
                DLog.e(TAG, "updating next hour section: ", e);
            }
        } else {
            if (Settings.canceledPremium()) {
                // "Try for free" button becomes "Get Premium"
                TextView tryForFree = (TextView) rootView.findViewById(R.id.tryForFree);
                // The free layout may lack this view, hence the null check.
                if (tryForFree != null) {
                    tryForFree.setText(R.string.get_premium);
                }
            }
        }

        // These references are refreshed on every call because the scroll listener and resetScroll
        // read them.
        scrollView = (NestedScrollView) rootView.findViewById(R.id.mainScrollView);
        currentGroup = rootView.findViewById(R.id.currentGroup);
        nextHourGroup = rootView.findViewById(R.id.nextHour);

        onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                // The tree observer fires for scrolls anywhere in the tree, so the offset is
                // compared with lastScrollY and only changes are handled.
                if (isAdded() && scrollView != null) {
                    float scrollY = scrollView.getScrollY();
                    if (scrollY != lastScrollY) {
                        handleScroll(scrollY);
                        lastScrollY = scrollY;
                    }
                }
            }
        };
        scrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
    }

    public void onUseDewPointSettingChange()
    {
        if (timeline != null) {
            timeline.onUseDewPointSettingChange();
        }
    }

    public void resetScroll()
    {
        // Does nothing before initTopSection has found the scroll view; otherwise it jumps to the
        // top and restores the unscaled, opaque state.
        if (scrollView != null) {
            scrollView.setScrollY(0);
            handleScroll(0);
        }
    }

    public void handleScroll(float scrollY) {
        // The toolbar fade is only requested when this fragment sits inside a PagerFragment.
        if (getParentFragment() instanceof PagerFragment) {
            ((PagerFragment) getParentFragment()).fadeToolbar(100, scrollY);
        }

        // The current group uses a larger shift factor than the next-hour group, so the two move
        // down by different amounts as they shrink.
        shrinkAndFade(currentGroup, scrollY, 1.75f);
        shrinkAndFade(nextHourGroup, scrollY, 1.5f);
    }

    public void shrinkAndFade(View v, float scrollY, float shiftFactor) {
        float shrinkFactor = 0.7f;

        float top = v.getTop();
        float bottom = v.getBottom();

        // Scale drops by 0.7 of the scroll-to-bottom ratio and alpha by the full ratio, both
        // floored at 0.1. With top 100, bottom 400 and scrollY 200: scale 0.65, alpha 0.5, half
        // 150, and for shiftFactor 1.75 the shift is 150 × 1.75 × 0.35 ≈ 91.9.
        float scale = Math.max(1.f - (shrinkFactor * scrollY / bottom), 0.1f);
        float alphaScale = Math.max(1.f - (scrollY / bottom), 0.1f);

        // Translate down by half the height * shrink
        //  this is to keep it centered on the same vertical point
        float half = (bottom - top) / 2;
        float shift = half * shiftFactor *(1.f - scale);

        v.setScaleX(scale);
        v.setScaleY(scale);
        v.setTranslationY(shift);
        v.setAlpha(alphaScale);
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap of its current size, painting its background or
     * white first; a view with zero width or height makes createBitmap throw.
     */
    public static Bitmap getBitmapFromView(View view)
    {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        }   else{
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    public void showGraph(boolean showIt)
    {
        // Switches instantly without animation; the header is hidden whenever the graph is shown,
        // and the reverse.
        if (showIt) {
            graphView.setVisibility(View.VISIBLE);
            nextHourHeader.setVisibility(View.GONE);
        } else {
            graphView.setVisibility(View.GONE);
            nextHourHeader.setVisibility(View.VISIBLE);
        }
    }

    public void toggleGraph(View view)
    {
        if (graphView != null) {
            // Three cases: a shown graph with precipitation ahead stays open, a shown graph
            // without precipitation closes, and a hidden graph opens.
            if (graphView.getVisibility() == View.VISIBLE && forecast.isNextHourPrecip()) {
                // Graph already shown for upcoming precipitation; leave it open
            } else {
                if (graphView.getVisibility() == View.VISIBLE && !forecast.isNextHourPrecip()) {
                    // Close the graph
                    ObjectAnimator headerFadeIn = ObjectAnimator.ofFloat(nextHourHeader, "alpha", 0, 1);
                    headerFadeIn.setDuration(250);
                    headerFadeIn.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // Null checks here and below cover callbacks that fire after
                            // onDestroyView cleared the views.
                            if (nextHourHeader != null) {
                                nextHourHeader.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    ObjectAnimator headerSlideUp = ObjectAnimator.ofFloat(nextHourHeader, "translationY", graphHeightPx, 0);
                    headerSlideUp.setDuration(250);

                    ObjectAnimator graphFadeOut = ObjectAnimator.ofFloat(graphView, "alpha", 1, 0);
                    graphFadeOut.setDuration(250);

                    ValueAnimator graphCollapse = ValueAnimator.ofInt(graphHeightPx, 0);
                    graphCollapse.setDuration(250);
                    graphCollapse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            if (graphView != null) {
                                // Setting the layout height on each frame makes the views below
                                // the graph move with it, not just the graph's pixels.
                                graphView.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                                graphView.requestLayout();
                            }
                        }
                    });
                    graphCollapse.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (graphView != null) {
                                // GONE is set only at the end so the graph stays visible while it
                                // collapses.
                                graphView.setVisibility(View.GONE);
                            }
                        }
                    });

                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(headerFadeIn, headerSlideUp, graphFadeOut, graphCollapse);
                    set.start();

                } else {
                    // Open the graph
                    ObjectAnimator headerFadeOut = ObjectAnimator.ofFloat(nextHourHeader, "alpha", 1, 0);
                    // Opening fades the header out in half the time (125ms) while it slides down
                    // to graphHeightPx, then hides it.
                    headerFadeOut.setDuration(125);
                    headerFadeOut.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (nextHourHeader != null) {
                                nextHourHeader.setVisibility(View.GONE);
                            }
                        }
                    });

                    ObjectAnimator headerSlideDown = ObjectAnimator.ofFloat(nextHourHeader, "translationY", graphHeightPx);
                    headerSlideDown.setDuration(250);

                    ObjectAnimator graphFadeIn = ObjectAnimator.ofFloat(graphView, "alpha", 0, 1);
                    graphFadeIn.setDuration(250);

                    ValueAnimator graphExpand = ValueAnimator.ofInt(0, graphHeightPx);
                    graphExpand.setDuration(250);
                    graphExpand.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            if (graphView != null) {
                                graphView.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                                graphView.requestLayout();
                            }
                        }
                    });
                    graphExpand.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            if (graphView != null) {
                                // Made visible at the start so its growth from height 0 can be
                                // seen.
                                graphView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Apply the forecast to the graph
                            if (forecast != null && graphView != null) {
                                // The forecast is applied once the graph reaches full height, so
                                // it is drawn at its final size.
                                graphView.applyForecast(forecast);
                            }
                        }
                    });

                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(headerFadeOut, headerSlideDown, graphFadeIn, graphExpand);
                    set.start();

                }
            }
        }
    }
}
