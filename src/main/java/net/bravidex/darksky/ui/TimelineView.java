/*
 * Shows a forecast's hourly data as a vertical stack of bar rows, with sunrise or sunset text and
 * precipitation totals above them and a strip of buttons that choose which metric the bars show.
 * initView inflates the layout, builds 12 rows and measures the label and switcher heights. The
 * caller then sizes the rows through updateRowHeight. setForecast fills the header text and posts
 * updateRows, which samples the hours, scales each value to a 0..1 fraction and hands it to one
 * row. A long press switches between 12 rows (every second hour) and 25 rows (every hour),
 * recorded in the view tag; a switcher click changes selectedCondition and posts another
 * updateRows.
 */
package net.bravidex.darksky.ui;

import app.data.forecast.DataPoint;
import app.data.forecast.WeatherForecast;
import app.ui.timeline.TimelinePreDrawListener;
import app.ui.timeline.TimelineView2;
import app.util.UnitConverter;
import app.util.WeatherMetric;
import app.util.AppResources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import net.bravidex.darksky.DarkSky;
import net.bravidex.darksky.R;

public class TimelineView extends LinearLayout implements View.OnLongClickListener {
    /**
     * Tag values passed to setTag to record whether the extra rows are shown; onLongClick compares
     * them with equals because getTag returns an Object.
     */
    public static final Integer EXPANDED_TAG = 1;
    public static final Integer COLLAPSED_TAG = 0;

    public DarkSkyTextView sunTimesView;
    public DarkSkyTextView precipTotalsView;
    public LinearLayout conditionSwitcher;
    /**
     * Holds either 12 or 25 rows; updateRows reads its length to choose between every second hour
     * and every hour.
     */
    public TimelineView2[] timelineRows;
    public String units;
    public SimpleDateFormat timeFormat;
    public SimpleDateFormat dateTimeFormat;
    public WeatherForecast forecast;
    public boolean fullDay;
    /**
     * Twelve times the minimum row dimension; updateRowHeight never settles on a timeline height
     * below this.
     */
    public int minTimelineHeight;
    public int maxRowHeight;
    /**
     * Stays 0 until updateRowHeight runs, so rows created before that get zero-height layout
     * params.
     */
    public int rowHeight = 0;
    public int rowInset;
    public int conditionHeight;
    public int labelHeight;
    public int[] lozengeColors;
    /**
     * The metric the bars currently plot; setSelectedCondition changes it and posts a redraw.
     */
    public WeatherMetric selectedCondition = WeatherMetric.TEMPERATURE;
    public TextView temperatureCondition;
    public TextView windCondition;
    public TextView windGustCondition;
    public TextView precipRateCondition;
    public TextView pressureCondition;
    public TextView dewPointCondition;
    public TextView feelsLikeCondition;

    /**
     * Each constructor ends in initView, so every field set there is ready once construction
     * returns.
     */
    public TimelineView(Context context) {
        super(context);
        initView(context);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initView(Context context) {
        // Inflating must come first because every findViewById below looks inside the inflated
        // layout.
        inflate(context, R.layout.view_timeline, this);
        setOrientation(VERTICAL);

        timeFormat = AppResources.createHourFormat();
        dateTimeFormat = AppResources.createDateTimeFormat();
        Resources res = getResources();
        minTimelineHeight = res.getDimensionPixelSize(
                R.dimen.timeline_row_min_height) * 12;
        maxRowHeight = res.getDimensionPixelSize(R.dimen.timeline_row_max_height);
        // 12dp converted to pixels; updateRowHeight subtracts it in its later fallbacks.
        rowInset = AppResources.dpToPx(getContext(), 12);

        precipTotalsView = findViewById(R.id.day_precip_totals_amount);
        sunTimesView = findViewById(R.id.day_sun_times);
        conditionSwitcher = findViewById(R.id.condition_switcher);
        temperatureCondition = conditionSwitcher.findViewById(R.id.temperature_condition);
        feelsLikeCondition = conditionSwitcher.findViewById(R.id.feels_like_temperature_condition);
        windCondition = conditionSwitcher.findViewById(R.id.wind_condition);
        windGustCondition = conditionSwitcher.findViewById(R.id.wind_gust_condition);
        dewPointCondition = conditionSwitcher.findViewById(R.id.dew_point_condition);
        precipRateCondition = conditionSwitcher.findViewById(R.id.precip_rate_condition);
        pressureCondition = conditionSwitcher.findViewById(R.id.pressure_condition);
        // Needs the switcher text views found above, and also records the current unit system in
        // units.
        updateLabels();

        temperatureCondition.setSelected(true);
        // Posts updateRows, which returns at once here because forecast is still null.
        setSelectedCondition(temperatureCondition);
        // One listener is shared by every switcher child, and each child is cast to TextView, so
        // the switcher may only hold text views.
        OnClickListener onClickListener = this::onConditionSelected;
        for (int i = 0; i < conditionSwitcher.getChildCount(); ++i) {
            TextView conditionButton = (TextView)conditionSwitcher.getChildAt(i);
            conditionButton.setOnClickListener(onClickListener);
        }

        // Passed to every row; each row picks its bar colour from its colors array by the
        // condition index that getConditionIndex returns.
        lozengeColors = new int[] {
                AppResources.getColor(context, R.color.clear),

                AppResources.getColor(context, R.color.partly_cloudy),
                AppResources.getColor(context, R.color.mostly_cloudy),
                AppResources.getColor(context, R.color.overcast),

                AppResources.getColor(context, R.color.light_rain),
                AppResources.getColor(context, R.color.rain),

                AppResources.getColor(context, R.color.light_snow),
                AppResources.getColor(context, R.color.snow),

                AppResources.getColor(context, R.color.light_sleet),
                AppResources.getColor(context, R.color.sleet)};

        // Starts collapsed with 12 rows. lozengeColors must already be built, because createRows
        // hands it to each new row.
        timelineRows = new TimelineView2[12];
        createRows(context, timelineRows);
        // Line height rounded up, plus bottom padding, plus one pixel; for example a line height
        // of 18.4 and padding of 4 gives 19 + 4 + 1 = 24.
        labelHeight = (int) Math.ceil(sunTimesView.getLineHeight())
                + sunTimesView.getPaddingBottom() + 1;
        LayoutParams conditionSwitcherLayoutParams = (LayoutParams) temperatureCondition.getLayoutParams();
        // Height of the condition switcher strip: one text line rounded up, plus the button's
        // vertical padding, plus its top and bottom margins.
        conditionHeight = ((int) Math.ceil(temperatureCondition.getLineHeight())
                + temperatureCondition.getPaddingTop())
                + temperatureCondition.getPaddingBottom()
                + conditionSwitcherLayoutParams.topMargin
                + conditionSwitcherLayoutParams.bottomMargin;

        setTag(COLLAPSED_TAG);
    }

    /**
     * Fills only null slots, so after the array is padded to 25 it adds rows 12 to 24 and leaves
     * the existing rows alone. Each row is inserted at child index i, which pushes the inflated
     * header views after the rows; removeExtraRows depends on the rows being the first children.
     */
    public final void createRows(Context context, TimelineView2[] timelineRows) {
        int margin = getResources().getDimensionPixelSize(R.dimen.timeline_margin);
        for (int i = 0; i < timelineRows.length; ++i) {
            // These first and last flags are only the starting rounding; updateRows resets
            // roundTop and roundBottom on each pass.
            boolean isLast = i == timelineRows.length - 1;
            if (timelineRows[i] == null) {
                timelineRows[i] = new TimelineView2(context, lozengeColors, i == 0, isLast);
                timelineRows[i].setFocusable(true);
                timelineRows[i].setOnLongClickListener(this);

                // Uses the current rowHeight, which is 0 if updateRowHeight has not run yet.
                LayoutParams layoutParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT, rowHeight);
                layoutParams.setMargins(margin, 0, margin, 0);
                addView(timelineRows[i], i, layoutParams);
            }
        }
    }

    /**
     * Acts only on the collapsed 12-row array. copyOf pads it with 13 nulls, createRows fills
     * those slots, and updateRows redraws with one hour per row.
     */
    public void addExtraRows() {
        if (timelineRows != null && timelineRows.length == 12) {
            timelineRows = Arrays.copyOf(timelineRows, 25);
            createRows(getContext(), timelineRows);
            updateRows(true);
        }
    }

    public void removeExtraRows() {
        if (timelineRows != null && timelineRows.length != 12) {
            // Removes from the end down to index 12 so the remaining child indexes do not shift
            // while the loop runs; this works because the rows are children 0 to n-1.
            for (int i = timelineRows.length - 1; i >= 12; --i) {
                removeViewAt(i);
            }
            // Truncating keeps the first 12 row objects, which are the ones still attached.
            timelineRows = Arrays.copyOf(timelineRows, 12);
            updateRows(true);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Stays 0 if the view is not found among the rows.
        int pressedRowIndex = 0;
        for (int i = 0; i < this.timelineRows.length; ++i) {
            if (this.timelineRows[i] == v) {
                pressedRowIndex = i;
                break;
            }
        }

        ScrollView verticalParent = null;
        // Looks two and then three levels up for an enclosing ScrollView; if neither is one, no
        // scrolling happens.
        ViewParent parent = getParent().getParent();

        if (parent instanceof ScrollView) {
            verticalParent = (ScrollView) parent;
        }
        else if (parent.getParent() instanceof ScrollView) {
            verticalParent = (ScrollView) parent.getParent();
        }

        if (EXPANDED_TAG.equals(getTag())) {
            setTag(COLLAPSED_TAG);
            removeExtraRows();
            if (verticalParent != null) {
                // The pressed index refers to the 25-row list, and halving it gives the matching
                // row in 12-row form; for example pressing row 10 scrolls up by 5 rows, and rows 0
                // and 1 cause no scroll.
                int targetRow = pressedRowIndex / 2;
                if (targetRow > 0) {
                    verticalParent.scrollBy(0, -targetRow * rowHeight);
                }
            }
        }
        else {
            setTag(EXPANDED_TAG);
            addExtraRows();
            // After expanding, the scroll view is moved down by pressedRowIndex rows once the
            // posted runnable runs. For example, row 4 with a 40px row height scrolls by 160px.
            if (verticalParent != null && pressedRowIndex > 0) {
                int offset = pressedRowIndex * rowHeight;
                ViewTreeObserver.OnPreDrawListener predraw = TimelinePreDrawListener.INSTANCE;
                ViewTreeObserver observer = verticalParent.getViewTreeObserver();
                // The listener stays registered on the scroll view's tree observer until the
                // posted scroll has run, and the runnable then removes it.
                observer.addOnPreDrawListener(predraw);
                ScrollView scrollParent = verticalParent;
                scrollParent.post(() -> {
                    scrollParent.scrollBy(0, offset);
                    scrollParent.getViewTreeObserver().removeOnPreDrawListener(predraw);
                });
            }
        }
        // Returning true consumes the long press.
        return true;
    }

    /**
     * Reports the measured height only when the layout params hold a fixed positive height and the
     * view has been laid out. Otherwise it computes rows times row height plus label and switcher
     * heights; for example 12 × 40 + 24 + 48 = 552.
     */
    public int getLayoutHeight() {
        return getLayoutParams().height > 0 && getHeight() > 0 ?
                getHeight() :
                rowHeight * timelineRows.length + labelHeight + conditionHeight;
    }

    /**
     * Tries candidate heights in order and keeps the first one that is at least minTimelineHeight,
     * falling back to minTimelineHeight itself. For example, available 1000, switcher 60, label
     * 24, occupied 200 and a minimum of 480 give 940 - 24 - 200 = 716, which passes the first
     * test, so rowHeight becomes min(maxRowHeight, 716 / 12 = 59).
     */
    public void updateRowHeight(int availableHeight, int occupiedHeight) {
        int timelineAvailableHeight = availableHeight - conditionHeight;
        int timelineHeight;
        int leftTimeline = timelineAvailableHeight - labelHeight - occupiedHeight;

        if (leftTimeline >= minTimelineHeight) {
            timelineHeight = leftTimeline;
        }
        else {
            int leftRootV = timelineAvailableHeight - occupiedHeight;
            if (leftRootV >= minTimelineHeight) {

                timelineHeight = leftRootV;
            }
            else {
                int leftNoTitle = availableHeight - occupiedHeight;
                if (leftNoTitle - rowInset / 2 >= minTimelineHeight) {
                    timelineHeight = leftNoTitle - rowInset / 2;
                }
                else if (timelineAvailableHeight - labelHeight >= minTimelineHeight) {
                    timelineHeight = timelineAvailableHeight - labelHeight;
                }
                else if (timelineAvailableHeight >= minTimelineHeight) {
                    timelineHeight = timelineAvailableHeight;
                }
                else if (availableHeight - rowInset >= minTimelineHeight) {
                    timelineHeight = availableHeight - rowInset;
                }
                else {
                    timelineHeight = minTimelineHeight;
                }
            }
        }

        if (timelineRows != null) {
            // Always divides by 12, even when 25 rows are shown, and caps the result at
            // maxRowHeight. Rows without layout params keep their height.
            rowHeight = Math.min(maxRowHeight, timelineHeight / 12);
            for (TimelineView2 view : timelineRows) {
                if (view.getLayoutParams() != null) {
                    view.getLayoutParams().height = rowHeight;
                }
            }
        }
    }

    public void setForecast(WeatherForecast forecast, boolean fullDay) {
        // Rows animate in only when there was no forecast before this call.
        boolean needsAnimation = this.forecast == null;
        this.forecast = forecast;
        this.fullDay = fullDay;
        if (this.forecast != null) {
            // Both formatters switch to the forecast's time zone before any time below is
            // formatted.
            TimeZone tz = TimeZone.getTimeZone(this.forecast.timezone);
            timeFormat.setTimeZone(tz);
            dateTimeFormat.setTimeZone(tz);

            // When the forecast's units differ from the last recorded system, updateLabels
            // refreshes the switcher text from UnitConverter.currentSystem.
            if (!TextUtils.equals(this.forecast.units, units)) {
                updateLabels();
            }
        }

        // The times are used as epoch milliseconds through new Date.
        if (sunTimesView != null && (AppResources.hasDailyData(this.forecast, 1))) {
            int numDays = this.forecast.daily.length;
            long nowMillis = System.currentTimeMillis();
            long sunsetTime = this.forecast.daily[0].sunsetTime;
            long sunriseTime = this.forecast.daily[0].sunriseTime;
            // after today's sunset, the next day's sunrise is shown
            String sunsetTimeString =
                    dateTimeFormat.format(new Date(sunsetTime));
            if (nowMillis > sunsetTime && numDays > 1) {
                sunriseTime = this.forecast.daily[1].sunriseTime;
            }
            String sunriseTimeString =
                    dateTimeFormat.format(new Date(sunriseTime));

            String sunText;
            sunText = getResources().getString(R.string.timeline_sunrise_sunset,
                    sunriseTimeString, sunsetTimeString);
            // Outside full-day mode a relative phrase replaces the plain pair, tested in this
            // order: within 5 minutes of sunrise, within 5 minutes of sunset, under 30 minutes
            // after sunrise, under 30 minutes after sunset, daytime countdown to sunset, and under
            // 12 hours before sunrise. For example, 15 minutes after sunset fails the 5-minute
            // tests and the sunrise test and gives the set-ago text with formatElapsed's minutes
            // phrase.
            if (!fullDay) {
                if (Math.abs(nowMillis - sunriseTime) < 5 * 60 * 1000) {
                    sunText = getResources().getString(R.string.timeline_sun_rising, sunriseTimeString);
                }
                else if (Math.abs(nowMillis - sunsetTime) < 5 * 60 * 1000) {
                    sunText = getResources().getString(R.string.timeline_sun_setting, sunsetTimeString);
                }
                else if (nowMillis > sunriseTime &&
                        nowMillis - sunriseTime < 30 * 60 * 1000) {
                    sunText = getResources().getString(R.string.timeline_sun_rose_ago,
                            formatElapsed(sunriseTime, nowMillis), sunriseTimeString);
                }
                else if (nowMillis > sunsetTime
                        && nowMillis - sunsetTime < 30 * 60 * 1000) {
                    sunText = getResources().getString(R.string.timeline_sun_set_ago,
                            formatElapsed(sunsetTime, nowMillis), sunsetTimeString);
                }
                else if (nowMillis > sunriseTime && nowMillis < sunsetTime) {
                    sunText = getResources().getString(R.string.timeline_sunset_in,
                            formatElapsed(nowMillis, sunsetTime), sunsetTimeString);
                }
                else if (nowMillis < sunriseTime
                        && sunriseTime - nowMillis < 12 * 60 * 60 * 1000) {
                    sunText = getResources().getString(R.string.timeline_sunrise_in,
                            formatElapsed(nowMillis, sunriseTime), sunriseTimeString);
                }
            }
            sunTimesView.setText(sunText);
            sunTimesView.setVisibility(View.VISIBLE);
        }

        if (precipTotalsView != null &&
                AppResources.hasHourlyData(this.forecast, 1)) {
            // Sums at most the first 24 hours. Snow comes from precipAccumulation, rain from the
            // intensity of non-snow hours, and drizzleHeight only counts hours with probability
            // above 0.05 and intensity at least drizzleThreshold.
            double precipHeight = 0;
            double snowHeight = 0;
            double drizzleHeight = 0;
            WeatherForecast dayForecast = this.forecast;
            int maxHour = Math.min(24, dayForecast.hourly.length);
            String units = dayForecast.units;
            boolean metric = "cm".equals(UnitConverter.getPrecipUnit(units));
            double drizzleThreshold = metric ? 0.127 : 0.005;
            for (int i = 0; i < maxHour; i++) {
                DataPoint h = dayForecast.hourly[i];
                if (h.precipAccumulation > 0) {
                    snowHeight += h.precipAccumulation;
                }
                if (h.precipIntensity > 0 && !"snow".equals(h.precipType)) {
                    precipHeight += h.precipIntensity;

                    if (h.precipProbability > 0.05
                            && h.precipIntensity >= drizzleThreshold) {
                        drizzleHeight += h.precipIntensity;
                    }
                }
            }
            // If the qualifying amount stays below 0.254 (metric) or 0.01, the rain total is
            // zeroed and not shown; otherwise metric totals go through mmToCm.
            if (drizzleHeight < (metric ? 0.254 : 0.01)) {
                precipHeight = 0;
            }
            else if (metric) {
                precipHeight = UnitConverter.mmToCm(precipHeight);
            }
            // A null result means no snow line; otherwise its two entries become the low and high
            // snow figures.
            double[] snowTotals = AppResources.getSnowTotals(snowHeight, dayForecast.units);

            double[] totals;
            if (snowTotals == null) {
                totals = new double[]{precipHeight};
            }
            else {
                totals = new double[]{precipHeight, snowTotals[0], snowTotals[1]};
            }
            String unit =
                    "cm".equals(UnitConverter.getPrecipUnit(this.forecast.units))
                    ? "cm" : "in";

            StringBuilder totalsString = new StringBuilder();

            // Rain appears only when positive, with at most two decimals; for example 1.234 prints
            // as 1.23.
            boolean hasRainTotal = totals[0] > 0;
            if (hasRainTotal) {
                totalsString.append(getResources().getString(R.string.timeline_rain));
                totalsString.append(new DecimalFormat("0.##").format(totals[0]));
                totalsString.append(" ").append(unit);
            }

            boolean hasSnowTotal = totals.length == 3;
            if (hasSnowTotal) {
                // Low is rounded and clamped at zero, and a low of 0 gives the trivial-amount text
                // instead of a range. For example 0.4 to 2.6 is trivial, while 1.6 to 3.2 prints
                // as 2 to 3.
                long low = Math.max(Math.round(totals[1]), 0);
                long high = Math.round(totals[2]);
                if (totalsString.length() > 0) {
                    totalsString.append("; ");
                }
                totalsString.append(getResources().getString(R.string.timeline_snow));
                if (low == 0) {
                    totalsString.append(getResources().getString(
                            R.string.timeline_snow_trivial_amount, unit));
                }
                else {
                    totalsString.append(getResources().getString(
                            R.string.timeline_snow_amount, low, high, unit));
                }
            }

            // The totals view is hidden when neither rain nor snow produced text.
            if (totalsString.length() > 0) {
                precipTotalsView.setText(totalsString);
                precipTotalsView.setVisibility(View.VISIBLE);
            }
            else {
                precipTotalsView.setVisibility(View.GONE);
            }
        }

        boolean needsAnimationFinal = needsAnimation;
        // Runs later from the view's message queue, after the header text has been set.
        post(() -> updateRows(needsAnimationFinal));
    }

    public final void updateRows(boolean needsAnimation) {
        if (forecast == null) {
            return;
        }
        DataPoint[] hours = forecast.hourly;
        if (hours == null || hours.length == 0) {
            return;
        }

        // Outside full-day mode the first hour is skipped.
        int startIndex = fullDay ? 0 : 1;
        // Collapsed rows take every second hour. For example, with 48 hours and not full day,
        // lines = min(24, 12, 24) = 12, reading hours 1, 3, ..., 23. When expanded, lines =
        // min(48, 25, 24) = 24, reading hours 1 to 24 and hiding row 25.
        int compression = timelineRows.length == 12 ? 2 : 1;
        int maxLines = Math.max(0, hours.length / compression);
        int lines = fullDay ?
                Math.min(maxLines, timelineRows.length) :
                Math.min(maxLines, Math.min(timelineRows.length, 24));
        // When every hour would be read, skipping the first needs one fewer line; for example 10
        // hours with one hour per row gives 9 lines reading hours 1 to 9.
        if (startIndex > 0 && lines == hours.length) {
            lines -= startIndex;
        }

        // The array sizes come from lines, so an hourly array of one entry with a compression of 2
        // gives zero lines; then every row is hidden and nothing more is drawn.
        if (lines <= 0) {
            for (TimelineView2 emptyRow : timelineRows) {
                emptyRow.setVisibility(GONE);
            }
            return;
        }
        int[] conditionIndexes = new int[lines];

        String[] conditionLabels = new String[conditionIndexes.length];
        double[] rawValues = new double[conditionIndexes.length];
        rawValues[0] = AppResources.getMetricValue(hours[startIndex], selectedCondition);

        // min and max start from the first sampled value and widen as the loop visits each sampled
        // hour.
        double min = rawValues[0];
        double max = rawValues[0];
        for (int i = 0; i < conditionIndexes.length; i++) {
            DataPoint h = hours[startIndex + compression * i];
            rawValues[i] = AppResources.getMetricValue(h, selectedCondition);
            min = Math.min(min, rawValues[i]);
            max = Math.max(max, rawValues[i]);

            conditionIndexes[i] = AppResources.getConditionIndex(h);
            conditionLabels[i] = AppResources.getConditionLabel(getContext(), conditionIndexes[i]);
        }

        // If the sampled values span less than the metric's range, min is lowered so small changes
        // do not fill the whole bar. For example, with a range of 5, values 20 to 23 give a delta
        // of 3, min becomes 18, 23 maps to 1.0 and 20 to 0.4.
        double range = getRangeFor(selectedCondition);
        double delta = max - min;
        if (delta < range) {
            // round down on min
            min = min - (range - delta);
        }

        for (int i = 0; i < conditionIndexes.length; i++) {
            final int hourIndex = i * compression + startIndex;
            final DataPoint h = hours[hourIndex];
            final double v = rawValues[i];
            final float percent = max == min ? 0f : (float) ((v - min) / (max - min));
            final String timeLabel = timeFormat.format(h.getDate());
            final String mainLabel = AppResources.formatMetric(v, selectedCondition);

            final String unitSymbol = getUnitSymbol();

            // The value is truncated for the UV bands: below 3 green, 3–5 yellow, 6–7 orange, 8–10
            // red, 11 and up violet. Every other metric uses the plain lozenge colour.
            int actualValue = (int)v;

            int lozengeColor = selectedCondition == WeatherMetric.UV_INDEX ? actualValue < 3
                    ? AppResources.getColor(getContext(), R.color.uv_green) : actualValue < 6
                    ? AppResources.getColor(getContext(), R.color.uv_yellow) : actualValue < 8
                    ? AppResources.getColor(getContext(), R.color.uv_orange) : actualValue < 11
                    ? AppResources.getColor(getContext(), R.color.uv_red)
                    : AppResources.getColor(getContext(), R.color.uv_violet)
                    : AppResources.getColor(getContext(), R.color.background_timeline_lozenge);
            // The bearing is only passed for the two wind metrics; otherwise the angle is NaN.
            double angle = selectedCondition == WeatherMetric.WIND ||
                    selectedCondition == WeatherMetric.WIND_GUST ? h.windBearing : Double.NaN;
            final String conditionLabel = conditionLabels[i];
            // The condition sub-label is drawn on the first row and wherever it differs from the
            // row above, so a run of equal conditions is labelled once.
            final boolean showSubLabel = i == 0 ||
                    !TextUtils.equals(conditionLabels[i - 1], conditionLabels[i]);
            timelineRows[i].setVisibility(VISIBLE);

            // Passed to showHourDetails as 2 in full-day mode and 1 otherwise.
            int iconIndex = fullDay ? 2 : 1;

            boolean roundBottom = i == conditionIndexes.length - 1;
            TimelineView2 row = timelineRows[i];
            boolean roundTop = i == 0;
            // The outline is rebuilt only when the rounding changes and the row already has a
            // height; otherwise the new flags are just stored.
            if (roundTop != row.roundTop || roundBottom != row.roundBottom) {
                row.roundTop = roundTop;
                row.roundBottom = roundBottom;
                if (row.height > 0) {
                    row.buildOutline(row.conditionsBarWidth, row.height);
                }
            }

            // value with its unit, used in the row's title
            String pointUnits = h.timezone;
            String valueDescription;
            switch (selectedCondition) {
                case DEW_POINT:
                case FEELS_LIKE_TEMPERATURE:
                case TEMPERATURE:
                    valueDescription = mainLabel + "\u00b0";
                    break;
                case CLOUD_COVER:
                case HUMIDITY:
                case PRECIPITATION_PERCENTAGE:
                    valueDescription = mainLabel + "%";
                    break;
                case WIND:
                case WIND_GUST:
                    valueDescription = mainLabel + UnitConverter.getWindUnit(pointUnits) + " "
                            + AppResources.formatBearing(getContext(), angle);
                    break;
                case PRECIPITATION_RATE:
                    valueDescription = mainLabel + " " + UnitConverter.getPrecipRateUnit(pointUnits);
                    break;
                default:
                    valueDescription = mainLabel;
                    break;
            }

            // Captures hourIndex, the index into the full hourly array, not the row position.
            timelineRows[i].clickListener = v1 -> AppResources.showHourDetails((DarkSky)getContext(),
                    forecast, iconIndex, hourIndex);
            timelineRows[i].angle = angle;
            timelineRows[i].barPaint.setColor
                    (timelineRows[i].colors[conditionIndexes[i]]);
            timelineRows[i].label = timeLabel;
            timelineRows[i].updateLabelPosition();
            timelineRows[i].hasSubLabel = showSubLabel;
            if (showSubLabel) {
                timelineRows[i].subLabel = conditionLabel;
                // From API 23 the builder limits the text to two ellipsized lines. Older versions
                // lay the text out, then cut it at the end of line two and lay it out again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    timelineRows[i].subLayout = StaticLayout.Builder.obtain(
                            timelineRows[i].subLabel, 0,
                            timelineRows[i].subLabel.length(),
                            timelineRows[i].labelPaint,
                            timelineRows[i].conditionLabelWidth)
                            .setIncludePad(false)
                            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                            .setMaxLines(2)
                            .setEllipsize(TextUtils.TruncateAt.END)
                            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                            .build();
                }
                else {
                    timelineRows[i].subLayout = new StaticLayout(
                            timelineRows[i].subLabel,
                            timelineRows[i].labelPaint,
                            timelineRows[i].conditionLabelWidth,
                            Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                    if (timelineRows[i].subLayout.getLineCount() > 2) {
                        // ellipsize if possible
                        int end = timelineRows[i].subLayout.getLineEnd(1) - 2;
                        timelineRows[i].subLabel =
                                (timelineRows[i].subLabel.substring(0, end) + '\u2026');
                        timelineRows[i].subLayout = new StaticLayout(
                                timelineRows[i].subLabel,
                                timelineRows[i].labelPaint,
                                timelineRows[i].conditionLabelWidth,
                                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                    }
                }
                timelineRows[i].updateSubLabelLayout();
            }
            else {
                timelineRows[i].subLabel = null;
                timelineRows[i].subLayout = null;
            }

            // Joins the time, the condition label when one exists, and the value with its unit.
            String title = timeLabel + (conditionLabel == null ? "" : (" " + conditionLabel)) +
                    " " + valueDescription;
            // Posted on the row so the animation starts after the row's pending layout work.
            row.post(() ->
                            row.animateTo(percent, mainLabel, unitSymbol, title, lozengeColor, needsAnimation)
            );
        }
        // Rows beyond the computed line count are hidden, which covers the 25th row and short
        // forecasts.
        for (int i = conditionIndexes.length; i < timelineRows.length; i++) {
            timelineRows[i].setVisibility(GONE);
        }
    }

    /**
     * The symbol shown next to the bar value: degrees for the three temperature metrics, percent
     * for the three percentage metrics, and empty for the rest.
     */
    public final String getUnitSymbol() {
        String unitSymbol;
        switch (selectedCondition) {
            case DEW_POINT:
            case FEELS_LIKE_TEMPERATURE:
            case TEMPERATURE:
                unitSymbol = "\u00b0";
                break;
            case CLOUD_COVER:
            case HUMIDITY:
            case PRECIPITATION_PERCENTAGE:
                unitSymbol = "%";
                break;
            default:
                unitSymbol = "";
        }
        return unitSymbol;
    }

    /**
     * The minimum value span updateRows scales against; every ordinal not listed uses 5.
     */
    public final double getRangeFor(WeatherMetric selectedCondition) {
        // cases are ordinals of WeatherMetric
        switch (selectedCondition.ordinal()) {
            case 2:
                return 15;
            case 7:
                return 7;
            case 9:
                return 0.15;
            default:
                return 5;
        }
    }

    /**
     * Selection is exclusive: the clicked button is selected and every other selected button is
     * cleared.
     */
    public final void onConditionSelected(View v) {
        TextView textView = (TextView) v;
        textView.setSelected(true);
        for (int i = 0; i < conditionSwitcher.getChildCount(); ++i) {
            TextView conditionButton = (TextView) conditionSwitcher.getChildAt(i);
            if (textView != conditionButton && conditionButton.isSelected()) {
                conditionButton.setSelected(false);
            }
        }

        HorizontalScrollView parent = (HorizontalScrollView)textView.getParent().getParent();
        int left = textView.getLeft();
        // Centres the button in the horizontal scroller; for example left 300, width 100 and a
        // view width of 600 give 300 + 50 - 300 = 50. The button's grandparent must be a
        // HorizontalScrollView or the cast fails.
        int scrollTarget = left + textView.getWidth() / 2 - getWidth() / 2;
        parent.smoothScrollTo(scrollTarget, 0);

        setSelectedCondition(v);
    }

    /**
     * Maps the button id to a metric, with temperature for unknown ids. Rows animate only when the
     * metric actually changes, and the redraw is posted rather than run at once.
     */
    private void setSelectedCondition(View v) {
        if (v == null) {
            return;
        }

        WeatherMetric newSelection;
        switch (v.getId()) {
            case R.id.temperature_condition:
                newSelection = WeatherMetric.TEMPERATURE;
                break;
            case R.id.feels_like_temperature_condition:
                newSelection = WeatherMetric.FEELS_LIKE_TEMPERATURE;
                break;
            case R.id.wind_condition:
                newSelection = WeatherMetric.WIND;
                break;
            case R.id.wind_gust_condition:
                newSelection = WeatherMetric.WIND_GUST;
                break;
            case R.id.dew_point_condition:
                newSelection = WeatherMetric.DEW_POINT;
                break;
            case R.id.precip_condition:
                newSelection = WeatherMetric.PRECIPITATION_PERCENTAGE;
                break;
            case R.id.precip_rate_condition:
                newSelection = WeatherMetric.PRECIPITATION_RATE;
                break;
            case R.id.humidity_condition:
                newSelection = WeatherMetric.HUMIDITY;
                break;
            case R.id.pressure_condition:
                newSelection = WeatherMetric.PRESSURE;
                break;
            case R.id.cloud_cover_condition:
                newSelection = WeatherMetric.CLOUD_COVER;
                break;
            case R.id.uv_index_condition:
                newSelection = WeatherMetric.UV_INDEX;
                break;
            default:
                newSelection = WeatherMetric.TEMPERATURE;
                break;
        }

        boolean needsAnimation = selectedCondition != newSelection;
        selectedCondition = newSelection;
        boolean forcedNeedsAnimation = needsAnimation;
        post(() -> updateRows(forcedNeedsAnimation));
    }

    /**
     * Goes through the full click path, so the scroller also recentres on the temperature button.
     */
    public void selectTemperature() {
        if (temperatureCondition != null) {
            onConditionSelected(temperatureCondition);
        }
    }

    /**
     * Elapsed time is truncated to whole minutes. Under an hour it gives a minutes phrase, or the
     * momentarily text for one minute or less. Whole hours get a quarter fraction from the
     * leftover minutes; for example 95 minutes is 1 hour 35, giving ½ and the singular text.
     */
    public final String formatElapsed(long startMillis, long endMillis) {
        long elapsedMinutes = (endMillis - startMillis) / 60000;
        long hours = elapsedMinutes / 60;
        long minutes = elapsedMinutes % 60;
        String fractionOfHour = "";
        if (hours == 0) {
            if (elapsedMinutes > 1) {
                return getResources().getString(R.string.timeline_minutes, elapsedMinutes);
            }
            else {
                return getResources().getString(R.string.timeline_momentarily);
            }
        }
        // Up to 7 leftover minutes adds no fraction.
        if (minutes <= 7) {
        }
        else if (minutes <= 22) {
            fractionOfHour = "\u00BC";
        }
        else if (minutes <= 37) {
            fractionOfHour = "\u00BD";
        }
        else if (minutes <= 52) {
            fractionOfHour = "\u00BE";
        }
        else {
            // 53 or more leftover minutes round up to the next hour, so 115 minutes becomes 2 and
            // uses the plural text.
            hours += 1;
        }
        if (hours > 1) {
            return getResources().getString(R.string.timeline_hour_plural, hours, fractionOfHour);
        }
        else {
            return getResources().getString(R.string.timeline_hour_singular, hours, fractionOfHour);
        }
    }

    public final void updateLabels() {
        // Reads the global unit system rather than the forecast's units, and stores it for the
        // comparison in setForecast.
        units = UnitConverter.currentSystem;
        String temperatureUnit = UnitConverter.getTemperatureUnit(units).toUpperCase();
        String windUnit = UnitConverter.getWindUnit(units).toUpperCase();
        String precipRateUnit = UnitConverter.getPrecipRateUnit(units).toUpperCase();
        String pressureUnit = UnitConverter.getPressureUnit(units).toUpperCase();

        temperatureCondition.setText(getResources().getString(R.string.temperature_field, temperatureUnit));
        feelsLikeCondition.setText(getResources().getString(R.string.feels_like_temperature_field, temperatureUnit));
        windCondition.setText(getResources().getString(R.string.wind_field, windUnit));
        windGustCondition.setText(getResources().getString(R.string.wind_gust_field, windUnit));
        dewPointCondition.setText(getResources().getString(R.string.dew_point_field, temperatureUnit));
        precipRateCondition.setText(getResources().getString(R.string.precip_rate_field, precipRateUnit));
        pressureCondition.setText(getResources().getString(R.string.pressure_field, pressureUnit));
    }

    /**
     * Always returns false.
     */
    public static boolean isLoggingEnabled() {
        return false;
    }
}
