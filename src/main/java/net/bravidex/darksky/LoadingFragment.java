/*
 * Shows a pulsing loading indicator, then swaps in the forecast pager or reports what is missing.
 * Two identical throb animations take turns: each one's end listener either starts the other or
 * starts finishThrob. finishThrob starts only when no location-permission prompt is pending and
 * either MainActivity reports loading complete or enough cycles have passed. When finishThrob
 * ends, its listener replaces the container with MainActivity.pagerFragment if a forecast exists;
 * otherwise it shows a toast and calls MainActivity.search. The fragment depends throughout on
 * static state held by MainActivity.
 */
package net.bravidex.darksky;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A fragment that displays loading progress and initiation.
 */
public class LoadingFragment extends Fragment {
    private static final String TAG = "Loading";

    /**
     * These are two separately built but identical sets; each one's end listener starts the other,
     * so the pulse repeats.
     */
    private AnimatorSet throb0;
    private AnimatorSet throb1;
    /**
     * Counts throbs that ended while nothing was pending. It is shared by both listeners and is
     * never reset.
     */
    private int cycle = 0;
    /**
     * With DURATION 800 ms, ten counted cycles cap the wait at about 8 seconds once no permission
     * prompt is pending.
     */
    private static final int MAX_CYCLES = 10;
    private static final int DURATION = 800;

    private AnimatorSet finishThrob;

    public LoadingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_loading, container, false);

        getArguments();

        final ImageView dot = (ImageView) rootView.findViewById(R.id.loadingCircle);
        final TextView ring = (TextView)rootView.findViewById(R.id.loadingCircleRing);
        ObjectAnimator dotScaleX = ObjectAnimator.ofFloat(dot, "scaleX", 1f, 0.73f, 1f);
        ObjectAnimator dotScaleY = ObjectAnimator.ofFloat(dot, "scaleY", 1f, 0.73f, 1f);
        ObjectAnimator ringScaleX = ObjectAnimator.ofFloat(ring, "scaleX", 0.9f,
                1.06f);
        ObjectAnimator ringScaleY = ObjectAnimator.ofFloat(ring, "scaleY", 0.9f,
                1.06f);
        ObjectAnimator ringFade = ObjectAnimator.ofFloat(ring, "alpha", 1f, 0.0f);
        dotScaleX.setDuration(DURATION);
        dotScaleY.setDuration(DURATION);
        ringScaleX.setDuration(DURATION/2);
        ringScaleY.setDuration(DURATION/2);
        ringFade.setDuration(DURATION/2);

        throb0 = makeThrobAnimation(dot, ring, DURATION);
        throb1 = makeThrobAnimation(dot, ring, DURATION);
        throb0.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                    // Short-circuit order matters here. While the permission prompt is waiting,
                    // the cycle count is not incremented and the loop continues without limit. If
                    // loading is complete, finishThrob starts without touching the count.
                    // Otherwise the count is incremented, and the tenth increment ends the loop.
                    if (!MainActivity.locationPermission.waitingForUser() &&
                        (MainActivity.loadingComplete || ++LoadingFragment.this.cycle >= MAX_CYCLES))
                        LoadingFragment.this.finishThrob.start();
                else
                    LoadingFragment.this.throb1.start();
            }
        });
        throb1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!MainActivity.locationPermission.waitingForUser() &&
                    (MainActivity.loadingComplete || ++LoadingFragment.this.cycle >= MAX_CYCLES))
                    LoadingFragment.this.finishThrob.start();
            else
                LoadingFragment.this.throb0.start();
            }
        });

        // The closing effect shrinks the ring from 1.2 to 1.0 scale while fading it back in, all
        // over 200 ms (800 / 4).
        ObjectAnimator ringEndX = ObjectAnimator.ofFloat(ring, "scaleX", 1.2f, 1.0f);
        ringEndX.setDuration(DURATION/4);
        ObjectAnimator ringEndY = ObjectAnimator.ofFloat(ring, "scaleY", 1.2f, 1.0f);
        ringEndY.setDuration(DURATION/4);
        ObjectAnimator ringFadeIn = ObjectAnimator.ofFloat(ring, "alpha", 0.0f, 1.0f);
        ringFadeIn.setDuration(DURATION/4);

        finishThrob = new AnimatorSet();
        finishThrob.play(ringEndX).with(ringEndY).with(ringFadeIn);

        finishThrob.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    super.onAnimationEnd(animation);
                    // The choice of screen depends only on whether a forecast arrived, not on why
                    // the loop ended.
                    if (MainActivity.currentForecast != null) {
                        FragmentTransaction t = MainActivity.support.beginTransaction();
                        // The four fade animations cover enter, exit and the back-stack pop in
                        // both directions.
                        t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                                android.R.anim.fade_in, android.R.anim.fade_out);
                        t.replace(R.id.container, MainActivity.pagerFragment);
                        t.commit();
                    } else {
                        String msg = "forecast unavailable";
                        // "location unavailable" is chosen only when a tracker exists and has no
                        // location. A missing tracker still gives "forecast unavailable".
                        if ((MainActivity.locationTracker != null) && !MainActivity.locationTracker.haveLocation())
                            msg = "location unavailable";
                        Toast.makeText(LoadingFragment.this.getContext(), "Dark Sky: " + msg + ".", Toast.LENGTH_LONG).show();
                        MainActivity.search(null, false);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "finishThrob onAnimationEnd: " + e);
                }
            }
        });

        // Starts the alternating loop, which runs until one listener's condition starts
        // finishThrob.
        throb0.start();

        return rootView;
    }
    
    /**
     * Builds one pulse that lasts the given duration. The dot dips to 73% scale and returns over
     * the full duration. During the first half, the ring grows from 0.9 to 1.06 scale and fades to
     * transparent. All five animators play together with linear timing.
     */
    private AnimatorSet makeThrobAnimation(View dot, View ring, int duration) {
        ObjectAnimator dotScaleX = ObjectAnimator.ofFloat(dot, "scaleX", 1f, 0.73f, 1f);
        ObjectAnimator dotScaleY = ObjectAnimator.ofFloat(dot, "scaleY", 1f, 0.73f, 1f);
        ObjectAnimator ringScaleX = ObjectAnimator.ofFloat(ring, "scaleX", 0.9f,
                1.06f);
        ObjectAnimator ringScaleY = ObjectAnimator.ofFloat(ring, "scaleY", 0.9f,
                1.06f);
        ObjectAnimator ringFade = ObjectAnimator.ofFloat(ring, "alpha", 1f, 0.0f);
        dotScaleX.setDuration(duration);
        dotScaleY.setDuration(duration);
        ringScaleX.setDuration(duration/2);
        ringScaleY.setDuration(duration/2);
        ringFade.setDuration(duration/2);

        dotScaleX.setInterpolator(new LinearInterpolator());
        dotScaleY.setInterpolator(new LinearInterpolator());
        ringScaleX.setInterpolator(new LinearInterpolator());
        ringScaleY.setInterpolator(new LinearInterpolator());
        ringFade.setInterpolator(new LinearInterpolator());

        AnimatorSet ret = new AnimatorSet();
        ret.play(dotScaleX).with(dotScaleY).with(ringScaleX).with(ringScaleY)
                .with(ringFade);
        return ret;
    }
}
