/*
 * Runs a circular reveal on a view the first time its layout changes, then starts a background
 * colour animation. The listener unregisters itself and reads the centre and size from
 * RevealParams. The reveal grows from radius 0 over the platform's medium animation time, and that
 * same duration is passed to AppResources.animateBackgroundColor so both animations run together.
 */
package app.reveal;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import app.util.AppResources;

public final class CircularRevealListener implements View.OnLayoutChangeListener {

    public final RevealParams params;
    public final Context context;
    public final int targetX;
    public final int targetY;
    public final View view;

    public CircularRevealListener(RevealParams params, Context context, View view, int targetX, int targetY) {
        this.params = params;
        this.context = context;
        this.view = view;
        this.targetX = targetX;
        this.targetY = targetY;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removing the listener first makes the reveal run only once, even if more layout passes
        // follow.
        view.removeOnLayoutChangeListener(this);
        int revealX = params.getCenterX();
        int revealY = params.getCenterY();
        // With a width of 300 and a height of 400, the reveal ends at radius 500.
        int revealW = params.getWidth();
        int revealH = params.getHeight();
        int duration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // The end radius is the diagonal of the width/height rectangle
        Animator circularRevealAnim = ViewAnimationUtils.createCircularReveal(view, revealX, revealY, 0.0F, (float) Math.sqrt(revealH * revealH + revealW * revealW));
        circularRevealAnim.setDuration((long) duration);
        circularRevealAnim.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        circularRevealAnim.start();
        // This uses the stored view field, which can differ from the view that was laid out.
        AppResources.animateBackgroundColor(this.view, this.targetX, this.targetY, duration);
    }
}
