/*
 * Shows a scrollable list of up to eight daily forecast rows, each expandable into an hourly
 * timeline. After inflation a one-time global-layout pass decides how many rows fit and sizes
 * them; the number of rows, the row height and the timeline height are kept in fields that the
 * later calls read. applyForecast stores the forecast and refreshes the rows, and it is replayed
 * after layout and on resume. Tapping a row fetches that day's hourly data in the background while
 * animateOpen runs. The row shrinks its summary by 15dp, and animateClosed grows it back by the
 * same amount.
 */
package net.bravidex.darksky.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import net.bravidex.darksky.MainActivity;
import net.bravidex.darksky.R;
import app.data.forecast.DataPoint;
import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.LocationTracker;
import net.bravidex.darksky.tasks.GetForecastTask;
import net.bravidex.darksky.ui.Timeline;
import net.bravidex.darksky.util.Analytics;
import net.bravidex.darksky.util.DLog;
import net.bravidex.darksky.util.DarkSkyUtil;

public class WeekFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {

	public final static String TAG = "WeekFragment";

	/**
	 * Matches the eight row views week_day0 to week_day7 bound in onCreateView.
	 */
	public final static int MAX_DAYS			= 8;
  /**
   * Precipitation chance in whole percent below which a row hides its precip label.
   */
  public final static int MIN_PRECIP_PROB_TO_SHOW = 10;


	public Forecast forecast;

	/**
	 * Rounded lowest minimum and highest maximum across the week; each row places its temperature
	 * bar relative to this range.
	 */
	double weekHigh, weekLow;

	/**
	 * Last scroll offset passed to the toolbar fade, so unchanged offsets don't trigger it again.
	 */
	float lastScrollY = 0;

	/**
	 * Cleared in onDestroyView so applyForecast then only stores the forecast without touching
	 * views.
	 */
	boolean viewsCreated = false;

	NestedScrollView rootView;

	public Day[] days;
	/**
	 * Rows actually shown (7 or 8), set in onGlobalLayout; stays 0 until then, so loops over days
	 * before the first layout do nothing.
	 */
	int nDays;

	int dayElementHeight;
	int timelineHeight;

	private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

	private final int DURATION = 250;


	public WeekFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (NestedScrollView)inflater.inflate(R.layout.week_fragment, container, false);

		days = new Day[MAX_DAYS];
		days[0] = new Day(rootView.findViewById(R.id.week_day0));
		days[1] = new Day(rootView.findViewById(R.id.week_day1));
		days[2] = new Day(rootView.findViewById(R.id.week_day2));
		days[3] = new Day(rootView.findViewById(R.id.week_day3));
		days[4] = new Day(rootView.findViewById(R.id.week_day4));
		days[5] = new Day(rootView.findViewById(R.id.week_day5));
		days[6] = new Day(rootView.findViewById(R.id.week_day6));
		days[7] = new Day(rootView.findViewById(R.id.week_day7));

		onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				float scrollY = rootView.getScrollY();

				// Scroll-changed callbacks can fire without a vertical change; only real moves
				// fade the parent pager's toolbar.
				if(scrollY != lastScrollY) {
					if(getParentFragment() instanceof PagerFragment) {
						((PagerFragment)getParentFragment()).fadeToolbar(40, scrollY);
					}

					lastScrollY = scrollY;
				}
			}
		};
		rootView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
		// Row count and heights depend on the measured height, which is only known after layout.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		viewsCreated = true;

		return rootView;
	}

	public void resetScroll() {
		if(rootView != null) {
            rootView.setScrollY(0);

            if (getParentFragment() instanceof PagerFragment)
                ((PagerFragment) getParentFragment()).fadeToolbar(40, 0);
        }
	}

	@Override
	public void onGlobalLayout() {
		if(getView() != null) {
			// Removed at once so the sizing below runs a single time.
			getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
			int fullHeight = getView().getHeight();

			// find the height of a single day entry
			int dayScreenHeight = fullHeight - DarkSkyUtil.dpToPx(getContext(), 40);
			int minHeight = DarkSkyUtil.dpToPx(getContext(), 560); // day height when showing all days

			// Example at a density of 1: fullHeight 640 gives dayScreenHeight 600, which is above
			// 560, so all 8 rows show; at 590 it would be 550 and only 7 would show, with the last
			// row hidden.
			nDays = dayScreenHeight > minHeight ? MAX_DAYS : MAX_DAYS - 1;
			if (nDays <= MAX_DAYS - 1)
				rootView.findViewById(R.id.week_day7).setVisibility(View.GONE);
			// Integer division already truncates, so 600 / 8 gives 75.
			dayElementHeight = Math.round(dayScreenHeight / nDays);

			int buffer = DarkSkyUtil.dpToPx(getContext(), 15);
			// The timeline fills the screen minus one row, plus 15dp. This matches the 15dp that
			// resizeSummaryHeight removes from the opened summary.
			timelineHeight = fullHeight - (dayElementHeight - buffer);

			for (int i = 0; i < nDays; i++)
				days[i].setSummaryHeight(dayElementHeight);

			// A forecast that arrived before layout is replayed now that the rows have their
			// sizes.
			if(forecast != null)
				applyForecast(forecast);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reapplies heights, since the summary LayoutParams are changed by the open and close
		// animations.
		for(int i = 0; i < nDays; i++)
			days[i].setSummaryHeight(dayElementHeight);

		if(forecast != null)
			applyForecast(forecast);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Later applyForecast calls see this and skip view work until a new view is created.
		viewsCreated = false;

		if(rootView != null && onScrollChangedListener != null)
			rootView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
		super.onDestroyView();
		rootView = null;
		onScrollChangedListener = null;
	}


	/**
	 * Called as part of onBackPressed() chain.
	 * @return True if 'onBackPressed()' event was consumed by
	 * this class, false if it wasn't to allow it to be passed on.
	 * If a day was expanded, it will get closed.
	 */
	public boolean onBackPressed(){
		boolean closedExpanded = false;
		// Every expanded day is closed; the result is true if at least one was.
		for(int i = nDays - 1; i >= 0; i--) {
			if(days[i].expanded) {
				closedExpanded = true;
				days[i].toggleTimeline(null);
			}
		}
		return closedExpanded;
	}

	public void applyForecast(Forecast forecast) {
		// Stored before the guard so onGlobalLayout or onResume can apply it once views exist.
		this.forecast = forecast;

		if(!viewsCreated || !isAdded() || getActivity() == null) return;

		// find high and low for all of them
		weekLow = Math.round(forecast.dailyData[0].temperatureMin);
		weekHigh = Math.round(forecast.dailyData[0].temperatureMax);
		for(int i = 1; i < days.length; i++) {
			double dayLow = Math.round(forecast.dailyData[i].temperatureMin);
			double dayHigh = Math.round(forecast.dailyData[i].temperatureMax);

			weekLow = Math.min(weekLow, dayLow);
			weekHigh = Math.max(weekHigh, dayHigh);
		}
		// Row updates run later on the view's message queue; updateSummaryData sizes each bar from
		// barGroup's measured width.
		rootView.post(new Runnable() {
			@Override public void run() {
				if(!isAdded() || getActivity() == null) return;
				for(int i = 0; i < nDays; i++)
					days[i].updateSummaryData(forecast.dailyData[i], forecast.timezone());
			}
		});
	}

	public void showWeekDayNux() {
		if (Settings.showWeekDayNux()) {
			rootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					ScaleAnimation scaleUpAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					scaleUpAnimation.setDuration(750);
					scaleUpAnimation.setInterpolator(new Interpolator() {

						@Override
						public float getInterpolation(float v) {
							// Returns 0 at v=0 and at v=1, because of the (1 - v) factor, so the
							// first row ends at its normal size after a few shrinking pulses.
							return (float) Math.abs(Math.sin(Math.PI * Math.pow((1.5f * v), 2)) * (1 - v));
						}
					});
					// Pulses the first row as a hint that rows can be tapped; it only runs while
					// the setting still allows the hint.
					days[0].view.startAnimation(scaleUpAnimation);
				}
			}, 500);
		}
	}

    public void onUseDewPointSettingChange() {
        if (this.days != null) {
            // Only open timelines are told about the setting; closed days build a fresh Timeline
            // when opened.
            for (int i = 0; i < nDays; i++) {
                if (this.days[i].expanded && this.days[i].timeline != null) {
                    this.days[i].timeline.onUseDewPointSettingChange();
                }
            }
        }
    }

	/**
	 * One row: a tappable summary plus a timeline view that stays hidden until opened; expanded,
	 * opening and cancel coordinate the async fetch with the open and close animations.
	 */
	public class Day {
		public DataPoint daySummary;
		public String timezone;

		public View view;
		public View summaryView, timelineView;

		public Timeline timeline;

		public boolean expanded = false;
		public boolean opening = false;
		/**
		 * Set when a close is requested while the open animation is still running; the animation's
		 * end listener then closes the day.
		 */
		public boolean cancel = false;

		Day(View v) {
			view = v;
			summaryView = view.findViewById(R.id.weekday_summary);
			timelineView = view.findViewById(R.id.weekday_timeline);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				View ripple = view.findViewById(R.id.weekday_summary_ripple);
				ripple.setBackgroundResource(R.drawable.ripple_rectangle);
			}

			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					toggleTimeline(view);
				}
			};
			summaryView.setOnClickListener(onClickListener);
		}

		public void hideTimeline() {
			timelineView.setVisibility(View.GONE);
			// Dropping the Timeline makes the next open build a new one.
			timeline = null;
			expanded = false;
		}

		public void toggleTimeline(View v) {
			if(opening) {
				cancel = true; // cancel the opening animation
			}
			else {
				if (expanded)
					animateClosed(this);
				else
					createTimeline();

				// Neither branch changes expanded right away: createTimeline sets it when the
				// fetch ends, and hideTimeline clears it when the close ends. So a tap on a closed
				// day logs "Open" and a tap on an open day logs "Close".
				Analytics.trackEvent("WeekDay", expanded ? "Close" : "Open");
			}
		}

		public void setSummaryHeight(int height) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			params.setMargins(0, 0, 0, 0);
			summaryView.setLayoutParams(params);
		}

		private void createTimeline() {
			if(getActivity() == null) return;

			LocationTracker locationTracker = ((MainActivity)getActivity()).locationTracker;
			// daySummary is null until updateSummaryData has run, so taps before the first
			// forecast are ignored.
			if(locationTracker == null || daySummary == null) return;

			new GetForecastTask(locationTracker.getLatitude(), locationTracker.getLongitude(), daySummary.getDate(), timezone, "weekday") {
				@Override protected void onPreExecute() {
					super.onPreExecute();
					// Clears any stale cancel left from an earlier open.
					cancel = false;

					timelineView.setVisibility(View.INVISIBLE); // just to take up space
					if(timeline == null) timeline = new Timeline(getContext(), timelineView);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, timelineHeight);
					params.setMargins(0, 0, 0, 0);
					timelineView.setLayoutParams(params);

					// The open animation starts right away and runs while the hourly data loads.
					animateOpen(Day.this);
				}

				@Override protected void onPostExecute(Forecast forecast) {
					super.onPostExecute(forecast);
					// Set even when loading fails, so the close path below and toggleTimeline
					// treat the day as open.
					expanded = true;

					if(timeline != null && forecast != null && forecast.isHourlyValid()) {
						timeline.applyForecast(forecast);
						timelineView.setVisibility(View.VISIBLE);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							summaryView.setElevation(0);
						timeline.fadeInDay();
					}
					else {
						if(getContext() != null) {
							// If the open animation is still running, its end listener sees cancel
							// and closes the day; otherwise it is closed here directly.
							if(opening) // animation hasn't finished
								cancel = true;
							else
								animateClosed(Day.this); // need to close back up

							Toast.makeText(getContext(), R.string.timeline_error, Toast.LENGTH_LONG).show();
						}
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		public void updateSummaryData(DataPoint data, String timezone) {
			daySummary = data;
			this.timezone = timezone;

			try {
				TextView dLow = (TextView) view.findViewById(R.id.weekdayLow);
				TextView dHigh = (TextView) view.findViewById(R.id.weekdayHigh);
				View bar = view.findViewById(R.id.weekdayBar);
				ImageView dCon = (ImageView) view.findViewById(R.id.imageView2);
				dCon.setBackgroundResource(DarkSkyUtil.getIconResource(data.icon));

				TextView lblListHeader = (TextView) view.findViewById(R.id.weekdayLabel);
				lblListHeader.setText(DarkSkyUtil.getDayOfWeekString(data.getDate(), timezone));

				TextView dPrecipProb = (TextView) view.findViewById(R.id.weekdayPrecip);
				// Example: precipProbability 0.094 rounds to 9, which is below 10, so the label is
				// hidden; 0.25 shows as 25.
				int prob = (int) Math.round(data.precipProbability * 100);
				if(prob < MIN_PRECIP_PROB_TO_SHOW)
                    dPrecipProb.setVisibility(View.GONE);
                else {
                    dPrecipProb.setText(getString(R.string.precip_prob, prob));
                    dPrecipProb.setVisibility(View.VISIBLE);
                }

				double dayLow = Math.round(data.temperatureMin);
				double dayHigh = Math.round(data.temperatureMax);

				dLow.setText(Forecast.temperatureString(dayLow));
				dHigh.setText(Forecast.temperatureString(dayHigh));

				LinearLayout barGroup = (LinearLayout) view.findViewById(R.id.dayBarGroup);
				// 80dp of the group's width is reserved, so the bar spans only the remainder.
				double barRange = barGroup.getWidth() - DarkSkyUtil.dpToPx(getContext(), 80);
				double weekRange = weekHigh - weekLow;
				double barLow, barHigh;
				// When every day has the same rounded temperatures, the bar fills the whole range
				// instead of dividing by zero.
				if(weekRange == 0) {
					barLow = 0;
					barHigh = 1;
				}
				else {
					// Example: week 50–80 and day 60–70 give fractions 1/3 and 2/3; with barRange
					// 200 the bar starts at about 66.7 and is 67 pixels wide after rounding.
					barLow = (dayLow - weekLow) / weekRange;
					barHigh = (dayHigh - weekLow) / weekRange;
				}
				double barStartX = barRange * barLow;
				double barEndX = barRange * barHigh;
				double barWidth = barEndX - barStartX;

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();
				params.width = (int) Math.round(barWidth);
				bar.setLayoutParams(params);
				barGroup.setTranslationX((float) barStartX);
			}
			catch(Exception e) {
				// Any failure while filling the row is logged and the row is left as it was.
				Crashlytics.logException(e);
				DLog.e(TAG, "updateSummmaryData: ", e);
			}
		}
	}

	/**
	 * Animate opening of the timeline: scroll the opened day to the top, move each following day
	 * up by the timeline height and slide it back down, and shrink the day's summary.
	 */
	private void animateOpen(final Day day) {
		day.opening = true;

		int dayIdx = findDay(day);

		List<Animator> daysAnims = new ArrayList<>();
		// Scrolls so the opened day's top sits at the top of the list.
		ObjectAnimator anim = ObjectAnimator.ofInt(rootView, "scrollY", day.view.getTop());
		anim.setDuration(250);
		daysAnims.add(anim);
		for(int i = dayIdx + 1; i < nDays; i++) {
			// Following rows jump up by the timeline height, cancelling the space it just took,
			// then slide down over 250ms so they look pushed down by it.
			anim = ObjectAnimator.ofFloat(days[i].view, "translationY", -timelineHeight);
			anim.setStartDelay(0);
			anim.setDuration(0);
			daysAnims.add(anim);

			anim = ObjectAnimator.ofFloat(days[i].view, "translationY", 0);
			anim.setStartDelay(0);
			anim.setDuration(250);
			daysAnims.add(anim);
		}

		// shrink summary
		int height = day.summaryView.getHeight();
		// Derived only for the unused animator below.
		int newHeight = height * 2 / 3;

		// this animator is never played; resizeSummaryHeight() is used instead
		ValueAnimator valueAnim = ValueAnimator.ofInt(day.summaryView.getHeight(), newHeight);
		valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int val = (Integer) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = day.summaryView.getLayoutParams();
				layoutParams.height = val;
				day.summaryView.setLayoutParams(layoutParams);
			}
		});
		daysAnims.add(resizeSummaryHeight(day.summaryView, true));

		final AnimatorSet bouncer = new AnimatorSet();
		bouncer.playTogether(daysAnims);

		bouncer.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationEnd(Animator animation) {
				// Clearing opening lets later taps toggle normally again.
				day.opening = false;
				if(day.cancel)
					animateClosed(day);
			}
			@Override public void onAnimationStart(Animator animation) { }
			@Override public void onAnimationCancel(Animator animation) { }
			@Override public void onAnimationRepeat(Animator animation) { }
		});

		bouncer.start();

		// the user has opened a day, so the hint is no longer needed
		Settings.setShowWeekDayNux(false);
	}

	private void animateClosed(final Day day) {
		day.cancel = false;

		int dayIdx = findDay(day);

		List<Animator> daysAnims1 = new ArrayList<>(), daysAnims2 = new ArrayList<>();

		// scroll back to the first day
		ObjectAnimator anim = ObjectAnimator.ofInt(rootView, "scrollY", days[0].view.getTop());
		anim.setStartDelay(0);
		anim.setDuration(250);
		daysAnims1.add(anim);

		// grow the summary back
		daysAnims1.add(resizeSummaryHeight(day.summaryView, false));

		for(int i = dayIdx + 1; i < nDays; i++) {
			// Following rows slide up over the timeline while it is still laid out.
			anim = ObjectAnimator.ofFloat(days[i].view, "translationY", -timelineHeight);
			anim.setStartDelay(0);
			anim.setDuration(250);
			daysAnims1.add(anim);

			anim = ObjectAnimator.ofFloat(days[i].view, "translationY", 0);
			anim.setStartDelay(0);
			anim.setDuration(0);
			// Once the timeline is GONE the layout collapses, and this zero-length reset clears
			// the translation so the rows stay where they appear.
			daysAnims2.add(anim);
		}

		final AnimatorSet bouncer1 = new AnimatorSet();
		bouncer1.playTogether(daysAnims1);
		bouncer1.start();

		final AnimatorSet bouncer2 = new AnimatorSet();
		bouncer2.playTogether(daysAnims2);

		bouncer1.start();

		bouncer1.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationEnd(Animator animation) {
				// scroll away while nothing appears to be happening
				if(rootView != null) {
					day.hideTimeline();

					bouncer2.start();
					rootView.setScrollY(0);
				}
			}

			@Override public void onAnimationStart(Animator animation) { }
			@Override public void onAnimationCancel(Animator animation) { }
			@Override public void onAnimationRepeat(Animator animation) { }
		});
	}

	private ValueAnimator resizeSummaryHeight(final View summaryView, final boolean toSmaller) {
		int height = summaryView.getHeight();
		int buffer;
		if(getContext() != null)
			buffer = DarkSkyUtil.dpToPx(getContext(), 15);
		else
			buffer = 0;
		// A 15dp step down when opening and up when closing, so an open followed by a close
		// restores the height; with no context the step is 0 and the height stays the same.
		int newHeight = toSmaller ? height - buffer : height + buffer;

		// animate height change
		ValueAnimator valueAnim = ValueAnimator.ofInt(height, newHeight);
		valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int val = (Integer) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = summaryView.getLayoutParams();
				layoutParams.height = val;
				summaryView.setLayoutParams(layoutParams);
			}
		});
		valueAnim.setDuration(250);

		return valueAnim;
	}

	private int findDay(Day day) {
		// Compares by identity among the visible rows only; when nothing matches it logs and
		// returns -1.
		for(int i = 0; i < nDays; i++) if(days[i] == day) return i;
		DLog.e(TAG, "can't find day ! " + day);
		return -1;
	}
}
