/*
 * Lists up to eight day rows, each with a summary panel (icon, label, rain chance, low/high, and a
 * bar placed within the week's temperature span) that can expand into an hourly timeline.
 * applyForecast finds the week's low and high over the shown days, then posts the per-day updates
 * so bar widths can be measured after layout. Tapping a summary starts a background fetch for that
 * day while animateOpen scrolls the row to the top and slides later rows down. The fetch result
 * either fills the timeline or closes the row. Each Day's opening and cancel flags handle taps
 * that arrive mid-animation, and scrolling fades the shared toolbar.
 */
package net.bravidex.darksky;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class WeekFragment extends Fragment {

    public final static String TAG = "WeekFragment";

    /**
     * Starting value for nDays; onCreateView later sets it to 7 or 8 from the screen height.
     */
    public final static int MAX_DAYS = 8;
    /**
     * A row hides its percentage when the rounded precipitation probability is below this value.
     */
    public final static int MIN_PRECIP_PROB_TO_SHOW = 10; // %
    /**
     * Static, so these counts are shared by every instance and are overwritten by each
     * onCreateView.
     */
    public static int nDays = WeekFragment.MAX_DAYS;
    public static int nDaysOnScreen = nDays;

    ScrollView rootView;
    public Forecast forecast;

    double weekHigh;
    double weekLow;

    /**
     * Last scroll offset sent to toolBarFade, so scroll callbacks that don't change Y are skipped.
     */
    float lastScrollY  = 0.0f;
    /**
     * Length in milliseconds of each timed open/close step; steps with zero duration jump at once.
     */
    private final int DURATION = 250;

    /**
     * Both are in pixels and computed in onCreateView; timelineHeight is also how far later rows
     * are shifted during open and close.
     */
    int timelineHeight;  // height of all the timeline elements when expanded
    int dayElementHeight; // height of each day element in closed stat

    /**
     * One day row: its views, its state flags, and an hourly Timeline built on demand.
     */
    public class Day {
        public View view;            // this is the wrapper
        public View summaryView;     // this is the top part
        public View timelineView;    // this is the bottom part
        /**
         * Set by onPostExecute, even when the fetch fails, and cleared by hideTimeline; it decides
         * whether a tap closes or opens the row.
         */
        public boolean expanded = false;
        public boolean opening = false; // true between calling animateOpen and it completing
        public boolean cancel  = false; // true if a request to cancel the opening

        Day(View v) {
            view = v;
            summaryView = view.findViewById(R.id.weekday_summary);
            timelineView =  view.findViewById(R.id.weekday_timeline);
            // The ripple background is only set on API 21 and up, where ripple drawables exist.
            if (Build.VERSION.SDK_INT >= 21) {
                View weekRipple = view.findViewById(R.id.weekday_summary_ripple);
                weekRipple.setBackground(getResources().getDrawable(R.drawable.ripple_rectangle));
            }
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleTimeline(v);
                }
            };
            // Only the summary part takes taps; taps on the timeline don't toggle the row.
            summaryView.setOnClickListener(onClick);
        }

        public Timeline timeline;
        public Forecast.DataPoint daySummary;

        /**
         * Runs at the end of the close animation; nulling timeline makes the next open build a
         * fresh one.
         */
        public void hideTimeline() {
            timelineView.setVisibility(View.GONE);
            timeline = null;
            expanded = false;
        }

        // timeline expanding and collapsing
        public void toggleTimeline(View v) {

            // A tap while opening only records a cancel; the open animation's end listener then
            // calls animateClosed, so the row collapses once it finishes.
            if(opening) {
                // currently in the process of "opening";
                // tell it things have been revised:
                cancel = true;
            } else {
                if (expanded) {
                    animateClosed(this);
                } else {
                    // Runs on the parallel thread pool rather than AsyncTask's default serial
                    // executor, so fetches for several days don't queue behind each other.
                    new createTimeline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // expanded hasn't changed yet at this point, so "Close" is logged for a collapse
                // and "Open" for an expand.
                Analytics.trackEvent("WeekDay",expanded?"Close":"Open");
            }
        }

        /**
         * Fixes the summary at px tall and full width; onResume applies dayElementHeight to every
         * row this way.
         */
        public void setSummaryHeight(int px) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, px);
            llp.setMargins(0, 0, 0, 0);
            summaryView.setLayoutParams(llp);
        }

        /* fills in the summary panel for each day */
        public void updateSummaryData(Forecast.DataPoint day) {

            // Stored so createTimeline can request the hourly forecast for this day's date.
            daySummary = day;

            try {
                TextView dLow = (TextView) view.findViewById(R.id.weekdayLow);
                TextView dHigh = (TextView) view.findViewById(R.id.weekdayHigh);
                View bar = view.findViewById(R.id.weekdayBar);
                ImageView dCon = (ImageView) view.findViewById(R.id.imageView2);
                dCon.setBackgroundResource(MainActivity.getIconResource(day.icon()));

                TextView lblListHeader = (TextView) view.findViewById(R.id.weekdayLabel);
                lblListHeader.setText(day.getDayOfWeekString());

                TextView dPrecipProb = (TextView) view.findViewById(R.id.weekdayPrecip);

                // Converts a 0..1 probability to a rounded percent, e.g. 0.094 gives 9 and is
                // hidden, while 0.096 gives 10 and is shown.
                int pprob = (int) Math.round(100 * day.precipProbability());
                if (pprob < MIN_PRECIP_PROB_TO_SHOW) {
                    dPrecipProb.setVisibility(View.GONE);
                } else {
                    dPrecipProb.setText("" + pprob + "%");
                    dPrecipProb.setVisibility(View.VISIBLE);
                }

                double dayLow = day.temperatureMin();
                double dayHigh = day.temperatureMax();

                dLow.setText(Forecast.temperatureString(dayLow));
                dHigh.setText(Forecast.temperatureString(dayHigh));

                double dens = MainActivity.density;
                LinearLayout barGroup = (LinearLayout) view.findViewById(R.id.dayBarGroup);
                // Usable bar width in dp is the group's pixel width over density, minus 80 dp. The
                // width is only known after layout, which is why applyForecast posts this call.
                double range = (((double) barGroup.getWidth()) / dens - 80);

                // Places the day's span within the week's span. Example: week 10–30, day 15–25,
                // range 200 dp, density 2 gives start 200·0.25·2 = 100 px and end 300 px, so a 200
                // px bar shifted right 100 px.
                double weekRange = (weekHigh - weekLow);
                double dayStartPercent = (dayLow - weekLow) / weekRange;
                double dayEndPercent = (dayHigh - weekLow) / weekRange;
                double dayStart = range * dayStartPercent * dens;
                double dayEnd = range * dayEndPercent * dens;
                double dayLength = dayEnd - dayStart;

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bar.getLayoutParams();
                layoutParams.width = (int) Math.round(dayLength);
                bar.setLayoutParams(layoutParams);
                barGroup.setTranslationX((float) dayStart);


            } catch(Exception e) {
                Log.e(TAG, "updateSummmaryData: " + e.toString());
                System.out.println("------ " + e.toString());
            }
        }

        /**
         * onPreExecute prepares the timeline and starts the open animation on the UI thread,
         * doInBackground fetches hourly data, and onPostExecute fills the timeline or backs out.
         */
        class createTimeline extends AsyncTask<Void, Void, Void> {

            /**
             * This task's single-day forecast, separate from the fragment's week forecast.
             */
            Forecast forecast;

            @Override
            protected void onPreExecute() {

                // Clears any leftover cancel request before a new open begins.
                cancel = false;
                // can't actually see it yet
                timelineView.setVisibility(View.INVISIBLE);

                   // set up the timelineView first

                if (timeline == null)
                    timeline = new Timeline(getContext(), timelineView);

                // The timeline takes its full height before the animation, so later rows have room
                // to slide into.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        timelineHeight);
                llp.setMargins(0, 0, 0, 0);
                timelineView.setLayoutParams(llp);

                // The animation starts right away, alongside the fetch, so the row opens while
                // data loads.
                animateOpen(Day.this);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Any exception leaves forecast null, which onPostExecute treats as a failed
                    // fetch.
                    LocationTracker loc = MainActivity.locationTracker;
                    forecast = new Forecast(loc.getLatitude(), loc.getLongitude(),
                            daySummary.date(), "weekday");
                } catch (Exception e) {
                    Log.e(TAG, "createTimeLine: " + e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                // On failure the row closes at once, or, if still opening, through cancel after
                // the animation ends.
                expanded = true;
                // Fewer than 24 hourly points also counts as a failed fetch.
                if(timeline==null || forecast==null || forecast.hourlyData.length < 24) {
                    if(opening) {
                        cancel = true;
                    } else {
                        animateClosed(Day.this);
                    }
                    Toast.makeText(getContext(), "Error retrieving forecast for this day.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                timeline.applyForecast(forecast);
                timelineView.setVisibility(View.VISIBLE);
                // On API 21 and up the summary's elevation is dropped to zero once the timeline
                // shows beneath it.
                if (Build.VERSION.SDK_INT >= 21) {
                    summaryView.setElevation(0);
                }
                // fade in
                timeline.fadeInDay();
            }
        }
    }

    /**
     * Rows in screen order; index d matches forecast.dailyData[d].
     */
    public Day[] days;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Usable height in dp, less 100. Example: dpHeight 700 and density 2 give vHeight 600, so
        // 8 rows. Then dayElementHeight = round(2·600/8) = 150 px and timelineHeight = 7·150 + 112
        // = 1162 px, and the row height is trimmed to 150·7.8/8 ≈ 146 px.
        double vHeight = (double) MainActivity.dpHeight - 100.0;
        nDaysOnScreen = vHeight > 560 ? 8 : 7;

        nDays = nDaysOnScreen;
        dayElementHeight = (int) Math.round(((double) MainActivity.density) * vHeight / nDaysOnScreen);
        timelineHeight = (nDaysOnScreen - 1) * dayElementHeight + (int) Units.dpToPx(56);

        // make it a bit smaller so we can see that you can scroll
        dayElementHeight = (int) ((double) dayElementHeight * ((double) nDaysOnScreen - 0.2) / nDaysOnScreen);

        rootView = (ScrollView) inflater.inflate(
                R.layout.week_fragment, container, false);

        // The array length follows nDays, which decides whether the eighth row is wired below.
        days = new Day[nDays];

        days[0] = new Day(rootView.findViewById(R.id.week_day0));
        days[1] = new Day(rootView.findViewById(R.id.week_day1));
        days[2] = new Day(rootView.findViewById(R.id.week_day2));
        days[3] = new Day(rootView.findViewById(R.id.week_day3));
        days[4] = new Day(rootView.findViewById(R.id.week_day4));
        days[5] = new Day(rootView.findViewById(R.id.week_day5));
        days[6] = new Day(rootView.findViewById(R.id.week_day6));
        // In 7-row mode the eighth row from the layout is hidden.
        if(nDays > 7)
            days[7] = new Day(rootView.findViewById(R.id.week_day7));
        else
            rootView.findViewById(R.id.week_day7).setVisibility(View.GONE);

        // With no forecast yet, rows stay empty until applyForecast is called later.
        if(MainActivity.currentForecast!= null) {
            applyForecast(MainActivity.currentForecast);
        }
        // Publishes this instance through a static field on MainActivity.
        MainActivity.weekFragment = this;

        rootView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        float newScrollY = rootView.getScrollY();
                        // Only real changes in Y reach toolBarFade.
                        if (newScrollY != lastScrollY) {
                            toolBarFade(newScrollY);
                            lastScrollY = newScrollY;
                        }
                    }
                });


        return rootView;
    }

    /**
     * Jumps to the top and restores the toolbar to full opacity.
     */
    public void resetScroll() {
        if (rootView != null) {
            rootView.setScrollY(0);
            toolBarFade(0);
        }
    }

    /**
     * Fades the toolbar over the first 40 dp of scroll, with alpha = (threshold −
     * scrollY)/threshold floored at 0. With density 2 the threshold is 80 px: scrollY 40 gives
     * 0.5, and 80 or more gives 0, which hides the toolbar.
     */
    public void toolBarFade(float newScrollY) {
        View tb = MainActivity.toolbar;
        final float threshold = 40.0f * MainActivity.density;

        int tbHeight = tb.getBottom() - tb.getTop();
        final int tbTop = MainActivity.viewPager.getBottom();

        float alpha = Math.max((threshold - newScrollY) / threshold, 0);
        int y2 = (int) ((alpha - 1.0) * tbHeight);

        if (alpha == 0.0) {
            tb.setVisibility(View.GONE);
        } else {
            tb.setAlpha(alpha);
            tb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every resume, resetting summary heights that the open/close animations may have
     * changed.
     */
    public void onResume() {
        super.onResume();

        // resize all elements to fit on the page
        for (int d = 0; d < nDays; d++) {
            days[d].setSummaryHeight(dayElementHeight);
        }
    }

    public void onPause() {
        super.onPause();
    }


     /**
      * dailyData must hold at least days.length entries, since rows index it directly.
      */
     public void applyForecast(final Forecast forecast) {

        this.forecast = forecast;

        // The week's span is seeded from day 0 and widened by each later shown day.
        weekLow = forecast.dailyData[0].temperatureMin();
        weekHigh = forecast.dailyData[0].temperatureMax();

        for (int d = 1; d < days.length; d++) {
            double dayLow  = forecast.dailyData[d].temperatureMin();
            double dayHigh = forecast.dailyData[d].temperatureMax();

            weekLow  = Math.min(weekLow,  dayLow);
            weekHigh = Math.max(weekHigh, dayHigh);

        }

        // posting here to ensure the update is executed after rendering is complete,
        // so everyone knows their width to ensure the bars lay out properly
         rootView.post(new Runnable() {
             public void run() {

                 // Runs on the UI thread after the layout pass that was pending when posted.
                 for(int d = 0; d < days.length; d++) {
                     days[d].updateSummaryData(forecast.dailyData[d]);
                 }
             }});

    }

    /**
     * Finds the row by identity among the first nDays rows; returns -1 when it isn't there.
     */
    private int findDay(Day d) {
        for(int day = 0; day < nDays; day++) {
            if(days[day] == d) {
                return day;
            }
        }
        Log.e(TAG,"can't find day ! " + d);
        return -1;
    }

    // animationOpen and Closed are called when user expands/contracts
    private void animateOpen(final Day day) {

        day.opening = true;
        // selectedDay decides which later rows move; rows after it are shifted.
        final int selectedDay = findDay(day);

        List allAnims = new ArrayList<Animator>();

        // snap to top: <<<<
        ObjectAnimator anim =
                ObjectAnimator.ofInt(rootView, "scrollY", day.view.getTop());
        // Scrolls so the tapped row's top sits at the top of the view.
        anim.setDuration(DURATION);
        allAnims.add(anim);

        // move every subsequent day down to make room for our beautiful timeline:
        for (int d = selectedDay+1; d < nDays; d++) {

            // hop up to fill the original space:  <<<<
            anim = ObjectAnimator.ofFloat(days[d].view,
                    "translationY", -timelineHeight);
            // The zero-length step puts each later row timelineHeight higher, where it sat before
            // the timeline took space. The second step slides it down to its laid-out place, so
            // rows appear to move down.
            anim.setStartDelay(0);
            anim.setDuration(0);
            allAnims.add(anim);

            // then animate down:  <<<<
            anim = ObjectAnimator.ofFloat(days[d].view,
                    "translationY", 0);
            anim.setStartDelay(0);
            anim.setDuration(DURATION);
            allAnims.add(anim);
        }

        // shrink the summary size a little
        int originalHeight = day.summaryView.getHeight();
        final int toHeight = (originalHeight * 2 / 3);
        ValueAnimator summaryAnim = ValueAnimator.ofInt(
                day.summaryView.getHeight(), toHeight);

        summaryAnim.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = day.summaryView.getLayoutParams();
                        layoutParams.height = val;
                        day.summaryView.setLayoutParams(layoutParams);
                    }
                });
        // The summary shrinks by 15 dp while opening; closing grows it back by the same amount.
        allAnims.add(resizeSummaryHeight(day.summaryView, true /* shrink */));

        AnimatorSet set = new AnimatorSet();
        set.playTogether(allAnims);

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // opening clears when the set ends; a tap or failed fetch that set cancel
                // meanwhile now triggers the close.
                day.opening = false;
                if(day.cancel)
                    animateClosed(day);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}
            @Override
            public void onAnimationRepeat(Animator animator) {}
        });

        set.start();
    }


    private void animateClosed(final Day day) {

        // Clearing cancel here keeps a later open from closing itself at once.
        day.cancel = false;
        final int selectedDay = findDay(day);

        // The first group animates; the second only resets row offsets after the first ends.
        List allAnims1 = new ArrayList<Animator>();
        List allAnims2 = new ArrayList<Animator>();

        // contract timeline:  ^^^^^
        ObjectAnimator anim =
                ObjectAnimator.ofInt(rootView, "scrollY", days[0].view.getTop());
        // Scrolls back so the first row's top is at the top of the view.
        anim.setStartDelay(0);
        anim.setDuration(DURATION);
        allAnims1.add(anim);

        // grow the summary view back:
        allAnims1.add(resizeSummaryHeight(day.summaryView, false /* shrink */));

        // move everything back up into position
        for (int d = selectedDay+1; d < nDays; d++) {

            // hide timeline:  ^^^^
            anim = ObjectAnimator.ofFloat(days[d].view,
                    "translationY", -timelineHeight);
            // Later rows slide up by timelineHeight, covering the space the timeline still takes.
            anim.setStartDelay(0);
            anim.setDuration(DURATION);
            allAnims1.add(anim);

            // and reset and put back: <<<<
            anim = ObjectAnimator.ofFloat(days[d].view,
                    "translationY", 0f);
            // Once the timeline is GONE, layout itself moves the rows up, so their offsets are
            // reset to 0 with no delay.
            anim.setStartDelay(0);
            anim.setDuration(0);
            allAnims2.add(anim);
        }

        AnimatorSet set1 = new AnimatorSet();
        set1.playTogether(allAnims1);
        set1.start();

        final AnimatorSet set2 = new AnimatorSet();
        set2.playTogether(allAnims2);
        set1.start();

        set1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hides the timeline, resets row offsets, and scrolls back to the top.
                day.hideTimeline();
                set2.start();

                rootView.setScrollY(0);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}
            @Override
            public void onAnimationRepeat(Animator animator) {}
        });

    }

    /**
     * Builds an animator without starting it; it changes the summary height by 15 dp (in px) from
     * its current height, down when shrink and up otherwise.
     */
    private ValueAnimator resizeSummaryHeight(final View summaryView, boolean shrink) {
        int originalHeight = summaryView.getHeight();
        final int gapReduction = (int) (15.0f * MainActivity.density);

        ValueAnimator summaryAnim = ValueAnimator.ofInt(originalHeight,
                shrink ? (originalHeight - gapReduction) : (originalHeight + gapReduction));

        summaryAnim.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = summaryView.getLayoutParams();
                        layoutParams.height = val;
                        summaryView.setLayoutParams(layoutParams);
                    }
                });
        summaryAnim.setDuration(DURATION);

        return summaryAnim;


    }


}
