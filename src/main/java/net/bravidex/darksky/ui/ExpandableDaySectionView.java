/*
 * Shows one day of a week forecast as a row with a header label, weather icon, rain chance, low
 * and high temperatures, and a rounded bar that places the day's range inside the week's range,
 * plus an hourly timeline that opens and closes. bindForecast fills the row and lays out the bar
 * after the next layout pass. expand animates the timeline open and starts a forecast load whose
 * result arrives in onForecastLoaded. collapse animates it shut and ends in hideTimeline. The
 * expanded flag and the forecast field are shared by these paths and decide whether loaded data is
 * drawn.
 */
package net.bravidex.darksky.ui;

import app.forecast.ForecastLoadTask;
import app.data.forecast.DataPoint;
import app.data.forecast.WeatherForecast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import app.util.AppResources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.bravidex.darksky.R;

public class ExpandableDaySectionView extends LinearLayout implements ForecastLoadTask.ForecastLoadListener {

    /**
     * Both formatters are static and shared by every row. bindForecast sets their time zone on
     * each call before formatting, so the zone of the latest bind applies.
     */
    public static final SimpleDateFormat dayNameFormat = new SimpleDateFormat("EE", Locale.getDefault());
    public static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());

    public LinearLayout headerContainer;
    public LinearLayout valueDescriptionContainer;
    public FrameLayout valueBar;
    public DarkSkyTextView headerText;
    public DarkSkyTextView precipText;
    public ImageView dayIcon;
    public DarkSkyTextView lowValueText;
    public DarkSkyTextView highValueText;
    public TimelineView timelineView;
    /**
     * Last forecast that passed the hourly-data check in onForecastLoaded. It is null until then,
     * which makes updateTimeline do nothing.
     */
    public WeatherForecast forecast;
    /**
     * Set when an expand animation starts and cleared by hideTimeline; a forecast arriving while
     * it is false is stored but not drawn.
     */
    public boolean expanded;

    public ExpandableDaySectionView(Context context) {
        super(context);
        initViews(context);
    }

    public ExpandableDaySectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ExpandableDaySectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public ExpandableDaySectionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * minTemp and maxTemp are the range shared by all rows and scale the bar, and position 0 gets
     * the fixed today label instead of a day name. A null dataPoint leaves every view unchanged.
     * Each view is updated only if the layout provided it, except valueBar and
     * valueDescriptionContainer, which the posted step uses directly.
     */
    public void bindForecast(DataPoint dataPoint, TimeZone timeZone, long minTemp, long maxTemp, int position) {
        if (dataPoint == null) {
            return;
        }
        if (headerText != null) {
            dayNameFormat.setTimeZone(timeZone);
            fullDateFormat.setTimeZone(timeZone);
            Date date = dataPoint.getDate();
            if (position == 0) {
                headerText.setText(R.string.week_today_label);
            }
            else {
                headerText.setText(dayNameFormat.format(date).toUpperCase());
            }
            headerText.setContentDescription(fullDateFormat.format(date));
        }
        // Temperatures are rounded once here so the labels and the bar agree; 71.5 becomes 72.
        long lowTemp = Math.round(dataPoint.temperatureMin);
        long highTemp = Math.round(dataPoint.temperatureMax);

        if (dayIcon != null) {
            AppResources.getWeatherIcon(dataPoint, true, true, "").showIn(dayIcon);
            dayIcon.setContentDescription(dataPoint.summary);
        }

        if (precipText != null) {
            // A probability of 0.35 becomes 35 for the percentage label.
            long precipVal = Math.round(dataPoint.precipProbability * 100.0);
            precipText.setText(getResources().getString(R.string.weekday_precip_percentage_label, precipVal));
            precipText.setContentDescription(getResources().getString(R.string.weekday_precip_percentage_label_content_description, precipVal));
        }

        int lowValueWidth = 0;
        int highValueWidth = 0;
        if (lowValueText != null) {
            final String lowValueString = String.format(Locale.US,"%1$d°", lowTemp);
            lowValueText.setText(lowValueString);
            lowValueText.setContentDescription(getResources().getString(R.string.low_value_content_description, lowValueString));
            // Measuring the labels now gives their widths before layout, so the bar can get the
            // width they leave free. A missing label counts as zero width.
            lowValueText.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lowValueWidth = lowValueText.getMeasuredWidth();
        }
        if (highValueText != null) {
            final String highValueString = String.format(Locale.US, "%1$d°", highTemp);
            highValueText.setText(highValueString);
            highValueText.setContentDescription(getResources().getString(R.string.high_value_content_description, highValueString));
            highValueText.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            highValueWidth = highValueText.getMeasuredWidth();
        }

        final int totalValueWidth = lowValueWidth + highValueWidth;
        post(() -> { // Post to handle waiting for possible layout changes with the data change above.
            LayoutParams params = (LayoutParams)valueBar.getLayoutParams();
            // The bar's free width is the container's laid-out width minus both label widths and
            // the bar's own left and right margins.
            final double containerWidth = valueDescriptionContainer.getWidth() - totalValueWidth - params.leftMargin - params.rightMargin;
            // With minTemp 50 and maxTemp 80, a day of 60..70 gives lowFraction 0.33 and
            // highFraction 0.67 of the free width. If all days share one temperature the bar
            // fills the width.
            final double tempDiff = maxTemp-minTemp;
            double lowFraction = (tempDiff == 0.0) ? 0.0 : (lowTemp-minTemp) / tempDiff;
            double highFraction = (tempDiff == 0.0) ? 1.0: (highTemp-minTemp) / tempDiff;
            double barStartX = containerWidth * lowFraction;
            double barEndX = containerWidth * highFraction;
            double barWidth = barEndX - barStartX;

            // The bar's height is its minimum width, so its rounded ends still form an oval. A
            // height of 0, as before layout, skips the widening.
            final int colorBarMinSize = valueBar.getHeight();
            if (colorBarMinSize > 0 && barWidth < colorBarMinSize) {
                // Widen a bar too short to show the oval to its minimum size
                // and push it inside the bounds if necessary

                final double widthOverage = colorBarMinSize-barWidth;
                // Example: free width 300, height 20, start 290, width 5. The overage is 15, and
                // 290 + 20 passes 300, so the start moves back to 275 and the bar spans 275 to
                // 295. The start never goes below 0.
                if (barStartX+colorBarMinSize > containerWidth) {
                    barStartX = Math.max(0, barStartX - widthOverage);
                }
                barWidth = colorBarMinSize;
            }

            // The width is floored to whole pixels. The start is applied by shifting the whole
            // value container, not through a margin.
            params.width = (int)Math.floor(barWidth);
            valueBar.setLayoutParams(params);
            valueDescriptionContainer.setTranslationX((float)barStartX);
        });
    }

    /**
     * Hands both heights to the timeline, which works out its row height. Nothing happens when the
     * layout has no timeline.
     */
    public void setTimelineRange(int availableHeight, int occupiedHeight) {
        if (timelineView != null) {
            timelineView.updateRowHeight(availableHeight, occupiedHeight);
        }
    }

    /**
     * Resets the timeline to its temperature selection as it hides it, and clears the expanded
     * flag even when there is no timeline view.
     */
    public void hideTimeline() {
        if (timelineView != null) {
            timelineView.setVisibility(GONE);
            timelineView.selectTemperature();
        }
        expanded = false;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * The caller's animator runs alongside the height change with the same duration. A forecast
     * for the given place and time is requested on every expand, so each call starts another load.
     */
    public void expand(Animator animator, int duration, double latitude, double longitude, long unixTime) {
        ValueAnimator heightAnimator = ValueAnimator.ofInt(0, timelineView.getLayoutHeight());
        heightAnimator.addUpdateListener(valueAnimator -> {
            final ViewGroup.LayoutParams params = timelineView.getLayoutParams();
            int newVal = (Integer) valueAnimator.getAnimatedValue();
            params.height = newVal;
            timelineView.requestLayout();
        });
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                final ViewGroup.LayoutParams params = timelineView.getLayoutParams();
                // Going back to WRAP_CONTENT after the animation lets the timeline resize when its
                // forecast changes later.
                params.height = LayoutParams.WRAP_CONTENT;
                timelineView.requestLayout();
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                expanded = true;
                // Fresh params with zero height keep the newly visible timeline closed until the
                // update listener grows it.
                timelineView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
                timelineView.setVisibility(VISIBLE);
                // Draws any forecast already held, so the timeline is not empty while the new load
                // runs.
                updateTimeline();
    
                final Application context = (Application)getContext().getApplicationContext();
                // The application context goes to the task and outlives this view; the result
                // comes back through onForecastLoaded.
                final ForecastLoadTask task = new ForecastLoadTask(context, ExpandableDaySectionView.this, 2, latitude, longitude, unixTime, false, "week");
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.playTogether(heightAnimator, animator);
        set.setDuration(duration);
        set.start();
    }

    public void collapse(int duration) {
        // Starts from the current on-screen height rather than the layout height.
        ValueAnimator heightAnimator = ValueAnimator.ofInt(timelineView.getHeight(), 0);
        heightAnimator.addUpdateListener(valueAnimator -> {
            final ViewGroup.LayoutParams params = timelineView.getLayoutParams();
            int newVal = (Integer)valueAnimator.getAnimatedValue();
            params.height = newVal;
            timelineView.requestLayout();
        });
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // The expanded flag stays true until this point, so a forecast that arrives during
                // the collapse is still drawn.
                hideTimeline();
            }
        });
        heightAnimator.setDuration(duration);
        heightAnimator.start();
    }

    @Override
    public void onForecastLoaded(WeatherForecast forecast) {
        // Data that fails the hourly check is dropped and the previous forecast is kept; the toast
        // is the only sign of the failure.
        if (AppResources.hasHourlyData(forecast, 22)) {
            this.forecast = forecast;
            if (expanded) {
                updateTimeline();
            }
        }
        else if (getContext() != null) {
            Toast.makeText(getContext(), R.string.unable_to_get_forecast, Toast.LENGTH_LONG).show();
        }
    }

    public String getHeaderText() {
        return headerText == null ? "" : (String)headerText.getText();
    }

    public void setHeaderOnClickListener(OnClickListener listener) {
        if (headerContainer != null) {
            headerContainer.setOnClickListener(listener);
        }
    }

    /**
     * Needs both a forecast that passes the same hourly check and a timeline view; otherwise the
     * timeline is left untouched.
     */
    public final void updateTimeline() {
        if (AppResources.hasHourlyData(forecast, 22) && timelineView != null) {
            timelineView.setForecast(forecast, true);
            timelineView.setVisibility(VISIBLE);
        }
    }

    public final void initViews(Context context) {
        // Inflates the row layout into this view. findViewById returns null for any id the layout
        // lacks, which is why most later uses check for null.
        inflate(context, R.layout.section_expandable_day, this);
        setOrientation(VERTICAL);

        valueDescriptionContainer = findViewById(R.id.value_description_container);

        valueBar = findViewById(R.id.value_bar);
        int barBorderWidth = getResources().getDimensionPixelSize(R.dimen.lozenge_stroke_width);
        int barBackgroundColor = ContextCompat.getColor(getContext(), R.color.background_weekday_lozenge);
        final float darkeningFactor = 0.9f;
        // The border is the background darkened to 90% per channel, so red 200 becomes 180.
        // Color.rgb makes it fully opaque, dropping any alpha of the background.
        int barBorderColor = Color.rgb((int)(darkeningFactor * Color.red(barBackgroundColor)), (int)(darkeningFactor * Color.green(barBackgroundColor)), (int)(darkeningFactor * Color.blue(barBackgroundColor)));
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.lozenge_corner_radius));
        backgroundDrawable.setColor(barBackgroundColor);
        backgroundDrawable.setStroke(barBorderWidth, barBorderColor);
        valueBar.setBackground(backgroundDrawable);

        headerContainer = findViewById(R.id.header_container);
        headerText = findViewById(R.id.timeline_header);
        precipText = findViewById(R.id.precip_percentage_text);
        dayIcon = findViewById(R.id.day_icon);
        highValueText = findViewById(R.id.high_value_text);
        lowValueText = findViewById(R.id.low_value_text);

        timelineView = findViewById(R.id.timeline_view);
    }
}
