/*
 * Shows a throbbing loading indicator and decides when the loading screen ends. Two identical
 * animator sets animate the circle and ring views, and each set's end listener calls
 * onThrobAnimationEnd. That method either starts the other set or, once no location permission
 * prompt is pending and loading is complete or the time limit has passed, starts a short finishing
 * animation. The finishing animation's listener then closes through the activity if a forecast
 * exists, or shows a toast and calls search. The sets exist only between onCreateView and
 * onDestroyView, and their listeners are attached in onResume and removed in onPause.
 */
package net.bravidex.darksky.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import net.bravidex.darksky.MainActivity;
import net.bravidex.darksky.R;
import net.bravidex.darksky.util.DLog;

public class LoadingFragment extends Fragment {
	public static final String TAG = "LoadingFragment";

	private static final int DURATION = 800;
	private static final int MAX_CYCLES = 20;
	/**
	 * The time limit is 20 cycles of 800 ms, so 20 * 800 * 1,000,000 = 16,000,000,000 ns, or 16
	 * seconds, measured from startTimeNano.
	 */
	private static final long MAX_TIME_NANO = MAX_CYCLES * DURATION * 1000000L;

	private AnimatorSet throb0, throb1, finishThrob;
	private long startTimeNano;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_loading, container, false);

		final ImageView loadingCircle = rootView.findViewById(R.id.loadingCircle);
		final TextView loadingCircleRing = rootView.findViewById(R.id.loadingCircleRing);

		ObjectAnimator scaleX0 = ObjectAnimator.ofFloat(loadingCircle, "scaleX", 1f, 0.73f, 1f);
		ObjectAnimator scaleY0 = ObjectAnimator.ofFloat(loadingCircle, "scaleY", 1f, 0.73f, 1f);

		ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(loadingCircleRing, "scaleX", 0.9f, 1.06f);
		ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(loadingCircleRing, "scaleY", 0.9f, 1.06f);
		ObjectAnimator fade1 = ObjectAnimator.ofFloat(loadingCircleRing, "alpha", 1, 0);

		scaleX0.setDuration(DURATION);
		scaleY0.setDuration(DURATION);
		scaleX1.setDuration(DURATION / 2);
		scaleY1.setDuration(DURATION / 2);
		fade1.setDuration(DURATION / 2);

		throb0 = makeThrobAnimation(loadingCircle, loadingCircleRing);
		throb1 = makeThrobAnimation(loadingCircle, loadingCircleRing);

		ObjectAnimator scaleFinally0 = ObjectAnimator.ofFloat(loadingCircleRing, "scaleX", 1.2f, 1f);
		scaleFinally0.setDuration(DURATION / 4);
		ObjectAnimator scaleFinally1 = ObjectAnimator.ofFloat(loadingCircleRing, "scaleY", 1.2f, 1f);
		scaleFinally1.setDuration(DURATION / 4);
		ObjectAnimator fadeFinally = ObjectAnimator.ofFloat(loadingCircleRing, "alpha", 0, 1);
		fadeFinally.setDuration(DURATION / 4);

		finishThrob = new AnimatorSet();
		finishThrob.play(scaleFinally0).with(scaleFinally1).with(fadeFinally);

		return rootView;
	}

	/**
	 * One throb cycle. object0 shrinks to 73% and returns over 800 ms, while object1 grows from
	 * 90% to 106% and fades out over the first 400 ms; all steps use linear timing.
	 */
	private AnimatorSet makeThrobAnimation(
			View object0,
			View object1
	) {
		ObjectAnimator scaleX0 = ObjectAnimator.ofFloat(object0, "scaleX", 1f, 0.73f, 1f);
		ObjectAnimator scaleY0 = ObjectAnimator.ofFloat(object0, "scaleY", 1f, 0.73f, 1f);

		ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(object1, "scaleX", 0.9f, 1.06f);
		ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(object1, "scaleY", 0.9f, 1.06f);
		ObjectAnimator fade1 = ObjectAnimator.ofFloat(object1, "alpha", 1, 0);

		scaleX0.setDuration(DURATION);
		scaleY0.setDuration(DURATION);
		scaleX1.setDuration(DURATION / 2);
		scaleY1.setDuration(DURATION / 2);
		fade1.setDuration(DURATION / 2);

		scaleX0.setInterpolator(new LinearInterpolator());
		scaleY0.setInterpolator(new LinearInterpolator());
		scaleX1.setInterpolator(new LinearInterpolator());
		scaleY1.setInterpolator(new LinearInterpolator());
		fade1.setInterpolator(new LinearInterpolator());

		AnimatorSet set = new AnimatorSet();
		// All five animators start together, so the set ends when the two 800 ms scale animators
		// finish.
		set.play(scaleX0).with(scaleY0).with(scaleX1).with(scaleY1).with(fade1);

		return set;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listeners are added again on every resume. onPause removes them all, so they do not pile
		// up across pause and resume.
		if (throb0 != null) throb0.addListener(throb0Listener);
		if (throb1 != null) throb1.addListener(throb1Listener);
		if (finishThrob != null) finishThrob.addListener(finishThrobListener);
		// The 16 second limit counts from the latest resume, not from when the fragment was
		// created.
		startTimeNano = System.nanoTime();
		if (throb0 != null) throb0.start();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (throb0 != null) {
			// Listeners are removed before end(), so the end callback that end() fires cannot
			// chain into the next throb or the finish logic.
			throb0.removeAllListeners();
			if (throb0.isStarted()) {
				throb0.end();
				throb0.cancel();
			}
		}

		if (throb1 != null) {
			throb1.removeAllListeners();
			if (throb1.isStarted()) {
				throb1.end();
				throb1.cancel();
			}
		}

		if (finishThrob != null) {
			finishThrob.removeAllListeners();
			if (finishThrob.isStarted()) {
				finishThrob.end();
				finishThrob.cancel();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (throb0 != null) {
			throb0.removeAllListeners();
			throb0.cancel();
		}

		if (throb1 != null) {
			throb1.removeAllListeners();
			throb1.cancel();
		}

		if (finishThrob != null) {
			finishThrob.removeAllListeners();
			finishThrob.cancel();
		}

		// Nulling the sets makes onResume and onPause skip them until onCreateView builds new
		// ones.
		throb0 = null;
		throb1 = null;
		finishThrob = null;
	}

	/**
	 * These flags let each set act on only one end callback per run; onAnimationStart clears them
	 * for the next run.
	 */
	private boolean hasEndedThrob0 = false, hasEndedThrob1 = false;

	private AnimatorListenerAdapter throb0Listener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationStart(Animator animation) {
			super.onAnimationStart(animation);
			hasEndedThrob0 = false;
		}

		@Override
		public void onAnimationEnd(Animator a) {
			super.onAnimationEnd(a);
			if (!hasEndedThrob0) {
				hasEndedThrob0 = true;
				// After throb0 ends, throb1 is the next one started, and throb1's listener starts
				// throb0 again, so the two sets alternate.
				onThrobAnimationEnd(throb1);
			}
		}
	};

	private AnimatorListenerAdapter throb1Listener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationStart(Animator animation) {
			super.onAnimationStart(animation);
			hasEndedThrob1 = false;
		}

		@Override
		public void onAnimationEnd(Animator a) {
			super.onAnimationEnd(a);
			if (!hasEndedThrob1) {
				hasEndedThrob1 = true;
				onThrobAnimationEnd(throb0);
			}
		}
	};

	/**
	 * Restarts the 16 second limit without touching the animation that is running.
	 */
	public void resetCycle() {
		startTimeNano = System.nanoTime();
	}

	private void onThrobAnimationEnd(AnimatorSet animator) {
		final MainActivity activity = (MainActivity) this.getActivity();
		// Stops the chain if the fragment is detached or its view is gone; no new animation is
		// started in that case.
		if (isAdded() && getView() != null && activity != null) {
			final long t = System.nanoTime() - startTimeNano;
			// For example, with no permission prompt pending, loading not complete and t at 17 s,
			// 17 ≥ 16 makes this true. While a permission prompt is pending, it stays false
			// whatever the time.
			boolean shouldExitLoading = !activity.locationPermission.waitingForUser() && (activity.loadingComplete || t >= MAX_TIME_NANO);
			if (shouldExitLoading) {
				// The ring snaps from 120% back to full size and fades in over 200 ms, and its
				// listener then decides how to leave.
				finishThrob.start();
			} else {
				animator.start();
			}
		}
	}

	private AnimatorListenerAdapter finishThrobListener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator a) {
			// Exceptions from the activity calls are caught, reported to Crashlytics and logged,
			// so they do not propagate out of the animation callback.
			try {
				super.onAnimationEnd(a);

				final MainActivity activity = (MainActivity) getActivity();
				if (isAdded() && activity != null) {
					if (activity.currentForecast != null) {
						activity.close(null);
					} else {
						final String message;
						// A null tracker counts the same as one that has a location. Only a
						// tracker that exists but has no location reports "location unavailable".
						if (activity.locationTracker == null || activity.locationTracker.haveLocation()) {
							message = "forecast unavailable";
						} else {
							message = "location unavailable";
						}
						DLog.c(TAG, "(" + LoadingFragment.this.hashCode() + ") finishThrob (" + this.hashCode() + ") currentForecast=null | locationTracker="+
								(activity.locationTracker == null ? "null" : activity.locationTracker.haveLocation() ? "hasLocation" : "noLocation"));
						Toast.makeText(activity, "Dark Sky: " + message + ".", Toast.LENGTH_LONG).show();
						activity.search(false);
					}
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				DLog.e(TAG, "finishThrob onAnimationEnd: ", e);
			}
		}
	};
}
