/*
 * Builds and drives the day summary screen. onCreateView inflates a layout chosen by premium
 * status and wires the next-hour section. onResume applies the forecast, schedules a one-time
 * timeline resize and may show a welcome dialog. applyForecast fills the top section, timeline and
 * next-hour graph only while the fragment is resumed; a forecast passed in while paused is stored
 * and applied on the next onResume. Scrolling shrinks and fades the current and next-hour groups
 * and the toolbar, and tapping the next-hour group either animates between its header and the
 * precipitation graph or opens premium details.
 */
package net.bravidex.darksky;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Random;

public class DaySummaryFragment extends Fragment
{
    private static final String TAG = "DaySummary";

    /**
     * Latest forecast to show. It may be set before the views are ready, and onResume falls back
     * to MainActivity.currentForecast only while it is still null.
     */
    public Forecast forecast;
    public View rootView;
    public ScrollView scrollView;
    /**
     * True between onResume and onPause. While false, applyForecast only stores the forecast and
     * leaves the views alone.
     */
    private boolean visible = false;
    /**
     * Last offset handed to handleScroll, so scroll-changed callbacks that report an unchanged
     * offset are ignored.
     */
    private float lastScrollY = 0;
    private View currentGroup;
    private View nextHourGroup;
    private View nextHourHeader;
    private ImageView graphView;
    private NextHourGraph graph;
    /**
     * Ensures resize sets the timeline height once per view hierarchy. onCreateView clears it
     * because a new hierarchy needs a new height.
     */
    private boolean resized = false;
    public Timeline timeline;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_day_summary, container, false);
        if(MainActivity.isPremium) {
            // Premium users get the subscribed layout, which replaces the view inflated just
            // above.
            rootView = inflater.inflate(R.layout.fragment_day_summary_subscribed, container, false);
            Random r =  new Random();
            int Low = 0;
            // nextInt(100) yields 0 to 99, so the Result < 3 test below passes for 3 of the 100
            // values.
            int Result = r.nextInt(100) + Low;

            long threemonths = 25926;
            // The rate-me footer shows only when the app has been opened at least five times, the
            // gap since the last rating time exceeds the limit, and the random draw passes.
            if (Settings.getAppOpenCount() >= 5 && System.currentTimeMillis()-Settings.getLastRateTime() > threemonths && Result < 3)
            {
                View rateLayout = rootView.findViewById(R.id.rateMeFooter);
                rateLayout.setVisibility(View.VISIBLE);
            }

        }

        // Publishes this instance through a static field on MainActivity.
        MainActivity.daySummary = this;
        timeline = new Timeline(this.getContext(), rootView.findViewById(R.id.next24_timeline));
        // Ripple backgrounds are applied only on Lollipop or later; older versions keep whatever
        // the layout defines.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            TextView view = (TextView) rootView.findViewById(R.id.textView19);

            TextView Wind = (TextView) rootView.findViewById(R.id.tl_wind);
            TextView Temp = (TextView) rootView.findViewById(R.id.tl_temp);
            TextView Humidity = (TextView) rootView.findViewById(R.id.tl_humidity);
            TextView UV = (TextView) rootView.findViewById(R.id.tl_uv);
            TextView Precip = (TextView) rootView.findViewById(R.id.tl_precip);

            Wind.setBackground(getResources().getDrawable(R.drawable.ripple_rounded_rectangle));
            Temp.setBackground(getResources().getDrawable(R.drawable.ripple_rounded_rectangle));
            Humidity.setBackground(getResources().getDrawable(R.drawable.ripple_rounded_rectangle));
            UV.setBackground(getResources().getDrawable(R.drawable.ripple_rounded_rectangle));
            Precip.setBackground(getResources().getDrawable(R.drawable.ripple_rounded_rectangle));
        }
        // The toolbar title is set to the tracked location's address each time the view is
        // created.
        MainActivity.toolbarTitle.setText(MainActivity.locationTracker.getAddress());
        nextHourGroup = rootView.findViewById(R.id.nextHour);
        nextHourGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Premium users toggle the inline graph; everyone else is logged as an analytics
                // event and sent to the premium details screen.
                if (MainActivity.isPremium)
                    toggleGraph(v);
                else {
                    Analytics.trackEvent("PremiumDetails", "FromToday");
                    MainActivity.goToPremiumDetails();
                }
            }
        });
        nextHourHeader = rootView.findViewById(R.id.nextHourHeader);
        graphView = (ImageView) rootView.findViewById(R.id.graph);

        // The graph draws into graphView, scaled by the screen density held in MainActivity.
        graph = new NextHourGraph(graphView, MainActivity.density);
        resized = false;

        return rootView;

    }


    /* When the fragment is active. */
    @Override
    public void onResume()
    {
        super.onResume();
        visible = true;

        // Fills in a forecast only when none was supplied, so one passed to applyForecast before
        // resume is kept.
        if(MainActivity.currentForecast != null && forecast == null)
            forecast = MainActivity.currentForecast;

        if(forecast != null)
        {
            // Runs after visible is set; otherwise applyForecast would only store the forecast.
            applyForecast(forecast);
        }
        // Posted so resize runs after layout, when getHeight and getBottom return measured sizes
        // rather than zero.
        rootView.post(new Runnable() { public void run() { resize(); }});

        if(!MainActivity.isPremium && !Settings.getSplashShown())
        {
            // Non-premium users who have not yet seen the splash get the welcome dialog one second
            // after resume.
            rootView.postDelayed(new Runnable() { public void run() { welcome(); }}, 1000);
        }

    }


    public void onPause()
    {
        super.onPause();
        // Stops the graph's wobble and marks the fragment hidden, so later applyForecast calls
        // only store the forecast.
        graph.wobbleStop();
        visible = false;
    }


    public void resize()
    {
        if(!resized)
        {
            rootView.setScrollY(0);
            float density = MainActivity.density;
            int height = rootView.getHeight();
            int bottom = rootView.getBottom();
            // Height divided by density is in dp. For example, with density 2, height 1800 and
            // bottom 1800, the height is 900 dp, which is over 880. A next-hour bottom of 600 then
            // gives a timeline of 1800 - 80 - 600 = 1120 px.
            int nhBottom = nextHourGroup.getBottom();

            // If on a large screen then put timeline at the bottom. Else just size it to fit the space
            if(height/density > 880)
                timeline.setHeight(bottom - (int)(40*density) - nhBottom);
            else
                timeline.setHeight(bottom - (int)(20*density));

            // Set only after a height is applied, so later posted calls do nothing until
            // onCreateView clears the flag.
            resized = true;
        }
    }


    /**
     * Always stores the forecast but touches views only while visible. Premium users also get the
     * graph redrawn, and it is opened automatically when the next hour has precipitation.
     */
    public void applyForecast(Forecast forecast)
    {
        this.forecast = forecast;

        if(visible)
        {
            initTopSection(rootView);
            timeline.applyForecast(forecast);
            if(MainActivity.isPremium)
            {
                graph.applyForecast(forecast);
                if(graphView.getVisibility() != View.VISIBLE && forecast.isNextHourPrecip())
                    showGraph(true);
            }
        }

    }


    /* Show the welcome dialog. */
    public void welcome()
    {
        // A failure is logged, and setSplashShown is then skipped because it follows show, so the
        // welcome is tried again on a later resume.
        try
        {
            WelcomeDialog welcome = new WelcomeDialog();
            welcome = WelcomeDialog.newInstance(2, R.layout.welcome_dialog);
            welcome.show(MainActivity.support, "welcome");

            Settings.setSplashShown(true);
        }
        catch(Exception e)
        {
            Log.e(TAG, "welcome: " + e);
        }
    }

    public void versionSplash()
    {
        // Follows the same pattern as welcome: the shown flag is saved only if show returns
        // without throwing.
        try
        {
            VersionSplashDialog versionInfo = new VersionSplashDialog();
            versionInfo = VersionSplashDialog.newInstance(2, R.layout.version_splash_dialog);
            versionInfo.show(MainActivity.support, "versionSplash");
            Settings.setVersionSplashShown(true);
        }
        catch(Exception e)
        {
            Log.e(TAG, "versionSplash: " + e);
        }

    }


    /**
     * Requires forecast to be set, with current data. Each call also registers one more scroll
     * listener on the scroll view's tree observer.
     */
    public void initTopSection(View rootView)
    {

        CurvedTextView curvedHeader = (CurvedTextView) rootView.findViewById(R.id.curvedTextView1);
        curvedHeader.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
        curvedHeader.setText(forecast.current.summary());

        TextView currentTemp = (TextView) rootView.findViewById(R.id.temperature);
        currentTemp.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
        // The temperature is rounded to a whole number, and the empty-string prefix turns the
        // resulting long into text.
        currentTemp.setText("" + Math.round(forecast.current.temperature()));

        TextView rising = (TextView) rootView.findViewById(R.id.RiseFallInner);
        rising.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
        rising.setText("and " + forecast.temperatureFallRise());

        TextView tempLow = (TextView) rootView.findViewById(R.id.lowTemp);
        tempLow.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
        tempLow.setText("  " + Math.round(forecast.temperatureLow()) + "\u00B0");

        TextView tempLowLabel = (TextView) rootView.findViewById(R.id.lowTempLabel);
        tempLowLabel.setTypeface(AvenirText.AvenirNextCondensedDemiBold);

        TextView tempHigh = (TextView) rootView.findViewById(R.id.highTemp);
        tempHigh.setTypeface(AvenirText.AvenirNextCondensedDemiBold);
        tempHigh.setText("  " + Math.round(forecast.temperatureHigh()) + "\u00B0");

        TextView tempHighLabel = (TextView) rootView.findViewById(R.id.highTempLabel);
        tempHighLabel.setTypeface(AvenirText.AvenirNextCondensedDemiBold);

        TextView feelsShowTemp =  (TextView) rootView.findViewById(R.id.feelsLike);
        double temperature =  forecast.current.temperature();
        double apparentTemperature =  forecast.current.apparentTemperature();
        // For example, with a threshold of 5, a temperature of 70 and an apparent temperature of
        // 76 show "Feels like 76°", while 70 and 74 hide the line.
        double threshold = Units.fromDeltaDegreesF(5);
        if (Math.abs(apparentTemperature-temperature)>threshold)
        {
            String feelsToShow = "Feels like " + Math.round(apparentTemperature) + "\u00B0";
            feelsShowTemp.setText(feelsToShow);
            feelsShowTemp.setTypeface(AvenirText.AvenirNextMedium);
            feelsShowTemp.setVisibility(View.VISIBLE);
        } else
            feelsShowTemp.setVisibility(View.GONE);

        TextView warning = (TextView) rootView.findViewById(R.id.alert);
        // With no important alert the warning is hidden; otherwise its title is shown after a
        // star.
        Forecast.Alert alert = forecast.getImportantAlert();
        if(alert == null){
            warning.setVisibility(View.GONE);
        } else{
            warning.setText("\u2605 " + alert.title());
            warning.setTypeface(AvenirText.AvenirNextMediumItalic);
            warning.setVisibility(View.VISIBLE);
        }

        if(MainActivity.isPremium) // Get summary for next hour.
        {
            // Errors here are logged, so the scroll setup below still runs.
            try{
                TextView nextHourLabel = (TextView) rootView.findViewById(R.id.textView19);
                nextHourLabel.setTypeface(AvenirText.AvenirNextCondensedDemiBold);

                TextView minSummary = (TextView) rootView.findViewById(R.id.hourSummary);
                String summaryText = forecast.nextHourText();
                // deOrphan keeps the last three words together when the text wraps.
                minSummary.setText(deOrphan(summaryText));
                minSummary.setTypeface(AvenirText.AvenirNextMedium);

            } catch (Exception e)
            {
                Log.e(TAG, "updating next hour section: " + e);
            }



        } else if(MainActivity.canceledPremium())
        {
            // Users who canceled premium see a different call-to-action label.
            TextView tryForFree = (TextView) rootView.findViewById(R.id.tryForFree);
            tryForFree.setText("Get Dark Sky Premium");

        }

        // For scrolling
        scrollView = (ScrollView) rootView.findViewById(R.id.mainScrollView);
        // Looked up again on each call, so handleScroll works on views of the current hierarchy.
        currentGroup = rootView.findViewById(R.id.currentGroup);
        nextHourGroup = rootView.findViewById(R.id.nextHour);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                float scrollY = scrollView.getScrollY();
                // Skips callbacks whose offset has not changed since the last one handled.
                if(scrollY != lastScrollY)
                {
                    handleScroll(scrollY);
                    lastScrollY = scrollY;
                }
            }
        });


    }


    /**
     * Does nothing until initTopSection has found the scroll view. Otherwise it scrolls to the top
     * and calls handleScroll(0), which sets the scale and alpha to 1 and the shift to 0.
     */
    public void resetScroll()
    {
        if(scrollView != null)
        {
            scrollView.setScrollY(0);
            handleScroll(0f);
        }
    }


    public void handleScroll(float scrollY)
    {
        // The current group uses the larger shift factor, so for the same shrink it moves down
        // more than the next-hour group.
        toolBarFade(MainActivity.toolbar, scrollView, scrollY);
        shrinkAndFade(currentGroup, scrollY, 1.75f);
        shrinkAndFade(nextHourGroup, scrollY, 1.5f);
    }


    public void toolBarFade(View tb, View sv, float scrollY)
    {

        // Alpha falls linearly from 1 at scroll 0 to 0 at 100 dp. With density 2, maxFade is 200
        // px: scrollY 50 gives 0.75, and anything past 200 px clamps to 0.
        float maxFade = 100 * MainActivity.density;
        float alphaScale = Math.max((maxFade-scrollY)/maxFade, 0);

        // At zero alpha the visibility is left as it was; any positive alpha also forces the
        // toolbar visible.
        if(alphaScale == 0)
        {
            tb.setAlpha(alphaScale);
        }
        else
        {
            tb.setAlpha(alphaScale);
            tb.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Expects a laid-out view with a positive bottom. For example, with top 0, bottom 400, scrollY
     * 200 and shiftFactor 1.5: scale is 1 - 0.7*0.5 = 0.65, alpha is 0.5, half is 200, and shift
     * is 200 * 1.5 * 0.35 = 105 px. Both scale and alpha are floored at 0.1.
     */
    public void shrinkAndFade(View v, float scrollY, float shiftFactor)
    {
        float shrinkFactor = .7f;
        float top = v.getTop();
        float bottom = v.getBottom();
        float scale = Math.max(1 - shrinkFactor*scrollY/bottom, .1f);
        float alphaScale = Math.max(1 - scrollY/bottom, .1f);
        float half = (bottom - top)/2f;
        float shift = half * shiftFactor*(1-scale);

        v.setScaleX(scale);
        v.setScaleY(scale);

        v.setTranslationY(shift);

        v.setAlpha(alphaScale);
    }


    /**
     * Renders the view at its current size into a new ARGB_8888 bitmap, painting the background
     * drawable, or white if there is none, before the view itself. Bitmap.createBitmap rejects a
     * zero width or height.
     */
    public static Bitmap getBitmapFromView(View view) {
        //create a bitmap object
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        }
        else{
            //does not have background drawable, then draw white background
            canvas.drawColor(Color.WHITE);
        }
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }


    /**
     * The graph and the header are exclusive: one is visible and the other is gone.
     */
    public void showGraph(boolean showIt)
    {
        if(showIt)
        {
            graphView.setVisibility(View.VISIBLE);
            nextHourHeader.setVisibility(View.GONE);
        }
        else
        {
            graphView.setVisibility(View.GONE);
            nextHourHeader.setVisibility(View.VISIBLE);
        }
    }


    public void toggleGraph(View view)
    {
        // When showing the graph, the header scales down first and the graph scales up only after
        // that ends, so the two never share the space. Hiding runs both 250 ms animations at once.
        if(!(graphView.getVisibility() == View.VISIBLE && forecast.isNextHourPrecip())) // Leave alone if the graph is showing and there is precip in the hour.
        {
            if(graphView.getVisibility() == View.VISIBLE && !forecast.isNextHourPrecip()) // If the graph is showing and there is no precip, then hide.
            {
                ObjectAnimator nxtHourScaleUp = ObjectAnimator.ofFloat(nextHourHeader,"scaleY", 0f, 1f);
                nxtHourScaleUp.setDuration(250);
                ObjectAnimator graphScaleDown = ObjectAnimator.ofFloat(graphView,"scaleY", 1f, 0f);
                graphScaleDown.setDuration(250);


                AnimatorSet fadeNextHourIn = new AnimatorSet();
                fadeNextHourIn.play(nxtHourScaleUp).with(graphScaleDown);

                fadeNextHourIn.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The header is made visible at the start so it grows while the graph
                        // shrinks.
                        nextHourHeader.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Scale is restored after hiding so the graph appears full size when
                        // showGraph later makes it visible.
                        graphView.setVisibility(View.GONE);
                        graphView.setScaleY(1f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                fadeNextHourIn.start();

            }
            else // graph is hidden. Show it.
            {
                ObjectAnimator nxtHourScaleDown = ObjectAnimator.ofFloat(nextHourHeader,"scaleY", 1f, 0f);
                nxtHourScaleDown.setDuration(250);
                // Declared final so the header's listener can start it when the header animation
                // ends.
                final ObjectAnimator graphScaleUp = ObjectAnimator.ofFloat(graphView,"scaleY", 0f, 1f);
                graphScaleUp.setDuration(250);

                nxtHourScaleDown.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        nextHourHeader.setVisibility(View.GONE);
                        // The header scale is restored so showGraph(false) or the hide animation
                        // finds it at full size.
                        nextHourHeader.setScaleY(1f);
                        graphScaleUp.start();

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                graphScaleUp.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        graphView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Redraws the graph with the current forecast once it is fully expanded.
                        if(forecast != null)
                            graph.applyForecast(forecast);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                nxtHourScaleDown.start();
            }
        }
    }


    /**
     * Replaces the last two spaces with no-break spaces. For example, "Light rain starting soon"
     * keeps "rain starting soon" on one line. Replaced characters no longer match, so each
     * lastIndexOf finds the next space to the left, and the loop stops early when spaces run out.
     */
    private String deOrphan(String text) {
        int n = 2;
        StringBuilder result = new StringBuilder(text);
        for (int i = 0; i < n; i++) {
            int j = result.lastIndexOf(" ");
            if (j < 0)
                break;
            result.setCharAt(j, '\u00A0');
        }
        return result.toString();
    }
}
