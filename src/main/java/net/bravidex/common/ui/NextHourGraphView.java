/*
 * Draws the next-hour precipitation chart and animates it as a ripple around the forecast values.
 * setForecast precomputes fifteen frames of 61 intensities and posts updateAnimation; a looping
 * ValueAnimator then picks a frame index and passes that frame to the chart, which onDraw paints.
 * The animation starts only with positive data and a non-zero size, so onSizeChanged retries it
 * when the view first gets a size.
 */
package net.bravidex.common.ui;

import app.view.PrecipChart;
import app.data.forecast.DataPoint;
import app.data.forecast.WeatherForecast;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.util.AppResources;

public class NextHourGraphView extends View {
  public PrecipChart chart;
  public boolean hasData = false;
  public float[][] intensityFrames;
  public ValueAnimator animator;

  public NextHourGraphView(Context context) {
    super(context);
    init(context);
  }

  public NextHourGraphView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public NextHourGraphView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  @TargetApi(21)
  public NextHourGraphView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    init(context);
  }

  private void setIntensities(float[] intensities) {
    chart.setValues(intensities);
    invalidate();
  }
  
  public void setForecast(WeatherForecast forecast) {
    if (forecast == null) return;
    
    chart.setPrecipColor(getContext(), forecast, false);
    float[] intensities = AppResources.getMinutelyIntensities(forecast);
    // Relative error per minute (error over intensity), zero where either is not positive or when
    // there is no minutely data; the loop reads minutely[0..60], so that array needs at least 61
    // points.
    float[] errors = new float[61];
    if (AppResources.hasMinutelyData(forecast)) {
      for (int i = 0; i < 61; i++) {
        DataPoint p = forecast.minutely[i];
        double err = p.precipIntensity > 0 && p.precipIntensityError > 0
            ? p.precipIntensityError / p.precipIntensity
            : 0;
        errors[i] = (float) err;
      }
    }

    hasData = AppResources.max(intensities) > 0;
    
    // Calculate frames for animation
    final int frameCount = 15;
    float[][] values = new float[frameCount][61];
    for (int f = 0; f < frameCount; f++) {
      // The phase steps by 2π/15 per frame, so a sixteenth frame would repeat frame 0 and the loop
      // has no jump.
      double phase = -(f * 2 * Math.PI / frameCount);
      for (int x = 0; x < 61; x++) {
        // One cycle spans 12.2 points, so the 61 points carry about five cycles.
        double radians = x * 2 * Math.PI / 12.2F;
        float value = intensities[x];
        // Ripple depth is a fifth of the relative error, capped at 7%: an error of 0.5 gives 0.1,
        // which is cut to 0.07.
        double error = Math.min(0.07, errors[x] * 0.2);
        // The three harmonics sum to at most 1 + 1/2 + 1/3 in size, so with the cap a value moves
        // by at most about 12.8%.
        double wave = Math.sin(radians + phase)
            + Math.sin(2 * radians - phase) / 2
            + Math.sin(3 * radians - phase) / 3;
        values[f][x] = (float) (value * (1 + error * wave));
        // The negated test turns NaN as well as zero or negative results into 0.
        if (!(values[f][x] > 0)) values[f][x] = 0;
      }
    }

    intensityFrames = values;
    post(this::updateAnimation);
  }

  public void startAnimation() {
    if (!hasData || getWidth() == 0 || getHeight() == 0) {
      return;
    }
    if (animator == null) {
      // The index runs 0 to 14, one per precomputed frame, and each loop lasts 750 ms.
      animator = ValueAnimator.ofInt(0, 14)
          .setDuration(750);
      animator.setInterpolator(new LinearInterpolator());
      animator.setRepeatCount(ValueAnimator.INFINITE);
      animator.addUpdateListener(a -> {
        int i = (int) a.getAnimatedValue();
        setIntensities(intensityFrames[i]);
      });
    }
    if (animator != null && !animator.isRunning()) {
      // Start is posted and rechecked on the view's queue, since the animator may have been
      // stopped or cleared in between.
      post(() -> {
        if (animator != null && !animator.isRunning())
          animator.start();
      });
    }
  }
  
  public void stopAnimation() {
    if (animator != null && animator.isRunning())
      animator.cancel();
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (chart != null) {
      chart.draw(canvas);
    }
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int h = bottom - top;
    int w = right - left;
    if (changed && chart != null) {
      chart.setHorizontalRange(0, w);
      chart.setHeight(h);
    }
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (w != oldw || h != oldh) {
      if (chart == null) return;
      chart.setHorizontalRange(0, w);
      chart.setHeight(h);
      
      // Only the first move from a zero to a non-zero size retries the start that was skipped
      // while the view had no size.
      if (hasData && w != 0 && h != 0 && (oldw == 0 || oldh == 0))
        updateAnimation();
    }
  }

  public final void updateAnimation() {
    if (hasData)
      startAnimation();
    else {
      stopAnimation();
      animator = null;
    }
  }

  public void init(Context context) {
    int color = AppResources.getThemedColor(context, android.R.attr.textColor);
    PrecipChart newChart = new PrecipChart(getContext());
    newChart.gridPaint.setColor(color);
    int textSize = AppResources.scaleByDensity(newChart.context.getResources().getDisplayMetrics().scaledDensity, 12);
    if (newChart.textPaint.getTextSize() != textSize) {
      newChart.setLabelTextSize(textSize);
    }
    newChart.axisPaint.setColor(color);
    newChart.textPaint.setColor(color);
    chart = newChart;
  }
}
