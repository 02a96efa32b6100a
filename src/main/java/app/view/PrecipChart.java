/*
 * Draws a filled precipitation area chart on an Android Canvas, with a baseline axis, two dashed
 * grid lines, three intensity labels and five minute tick labels. setHeight moves baseY and
 * setHorizontalRange moves startX and endX, and each rebuilds the cached path when data exists, so
 * both may be called before or after setValues. The text size setters re-measure the labels, and
 * that also decides whether only every other tick label fits. draw only reads this shared state.
 */
package app.view;

import app.WeatherColors;
import app.data.forecast.WeatherForecast;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import androidx.core.content.ContextCompat;
import app.util.AppResources;

import java.util.Locale;

/**
 * This class draws a precipitation chart.
 */
public class PrecipChart {
    /**
     * Drawn bottom to top, one per third of the plot height, so index 0 sits in the lowest band.
     */
    public static final String[] INTENSITY_LABELS = new String[]{
        "LIGHT", "MED", "HEAVY",
    };
    public final Context context;
    public final Paint axisPaint;
    public final Paint gridPaint;
    public final Paint textPaint;
    public final Paint fillPaint;
    public final Paint backgroundPaint;
    public final Path path;
    public final Rect maxLabelBounds;
    public final String[] labels;
    public final Rect[] labelRects;
    public final Rect[] intensityRects;
    public final int tickHeight;
    public final int labelGap;
    /**
     * Kept so the geometry setters can rebuild the path; values above 45 are clipped to the top of
     * the plot.
     */
    public float[] values;
    public boolean hasData;
    public int height;
    public int width;
    public int baseY;
    public int gridStep;
    public int startX;
    public int endX;
    public int totalHeight;
    public int cornerRadius;
    public boolean showEveryOther;

    public PrecipChart(Context context) {
        this.context = context;
        path = new Path();
        maxLabelBounds = new Rect();
        labels = new String[5];
        labelRects = new Rect[labels.length];
        intensityRects = new Rect[INTENSITY_LABELS.length];
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor(0xFF1F1F1F);
        axisPaint.setStrokeWidth(AppResources.dpToPx(context, 1));
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0xFF464646);
        gridPaint.setStrokeWidth(1);
        gridStep = AppResources.dpToPx(context, 2);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFF1F1F1F);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(AppResources.getTypeface(context, 35));
        textPaint.setTextSize(AppResources.dpToPx(context, 12));
        // Runs only after textPaint, labels and both rect arrays exist, since measureLabels fills
        // and reads them.
        measureLabels();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0xFF87BDE8);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.TRANSPARENT);
        cornerRadius = 0;
        // Replaces the flag that measureLabels computed while the range was still zero wide;
        // setHorizontalRange computes it again.
        showEveryOther = false;
        tickHeight = AppResources.dpToPx(context, 5);
        labelGap = AppResources.dpToPx(context, 3);
    }

    public PrecipChart setValues(float[] values) {
        this.values = values;
        // hasData needs a non-null, non-empty array whose maximum is above zero, so an all-zero
        // series draws no fill.
        hasData = (values == null ? true : values.length == 0) == false
            && AppResources.max(values) > 0;
        path.reset();
        if (hasData) {
            path.moveTo(startX, baseY);
            for (int i = 0; i < values.length; i++) {
                var cappedValue = Math.min(values[i], 45);
                // Points spread evenly across the range: 61 values over x 0 to 600 put index 30 at
                // x 300.
                var x = startX + (float) i * (endX - startX) / (values.length - 1);
                // Values scale so 45 reaches the top at y 0 and 0 stays on the baseline: with
                // baseY 300, a value of 15 lands at y 200.
                var y = baseY - cappedValue * baseY / 45;
                path.lineTo(x, y);
            }
            // Close the filled area along the baseline
            path.lineTo(endX, baseY);
            path.lineTo(startX, baseY);
        }
        return this;
    }

    public PrecipChart setLabelTextSize(int size) {
        textPaint.setTextSize(size);
        measureLabels();
        return this;
    }

    public PrecipChart setHeight(int height) {
        this.totalHeight = height;
        // The baseline leaves room below it for half a tick, the label text and a gap
        var labelHeight = Math.abs(maxLabelBounds.bottom - maxLabelBounds.top);
        // For example height 100, tick 10, label 30 and gap 6 give baseY 100 - (5 + 30 + 6) = 59,
        // and the path is replotted because its y scaling depends on baseY.
        this.baseY = height - (tickHeight / 2 + labelHeight + labelGap);
        if (hasData) {
            setValues(values);
        }
        return this;
    }

    public final void measureLabels() {
        measureLabel(50, maxLabelBounds);
        updateLabelVisibility();
        for (int i = 0; i < labels.length; i++) {
            var bounds = new Rect();
            labels[i] = measureLabel((float) (i + 1) * 10, bounds);
            labelRects[i] = bounds;
        }
        for (int i = 0; i < INTENSITY_LABELS.length; i++) {
            var bounds = new Rect();
            var label = INTENSITY_LABELS[i];
            textPaint.getTextBounds(label, 0, label.length(), bounds);
            intensityRects[i] = bounds;
        }
    }

    public PrecipChart setHorizontalRange(int startX, int endX) {
        this.startX = startX;
        this.endX = endX;
        if (hasData) {
            setValues(values);
        }
        updateLabelVisibility();
        return this;
    }

    public PrecipChart setTextSizeDp(int textSize) {
        var textSizePx = AppResources.dpToPx(context, textSize);
        textPaint.setTextSize(textSizePx);
        measureLabels();
        return this;
    }

    public PrecipChart setPrecipColor(Context context, WeatherForecast forecast, boolean night) {
        var foregroundColor = 0;
        var type = "rain";
        if (forecast != null && forecast.currently != null) {
            type = forecast.currently.icon;
        }
        // The current icon picks the color: "snow" and "sleet" get their own, and anything else, a
        // missing forecast included, uses rain, each with a night variant.
        if ("snow".equals(type)) {
            foregroundColor = ContextCompat.getColor(context, night
                ? WeatherColors.snow_night
                : WeatherColors.snow);
        } else if ("sleet".equals(type)) {
            foregroundColor = ContextCompat.getColor(context, night
                ? WeatherColors.sleet_night
                : WeatherColors.sleet);
        } else {
            foregroundColor = ContextCompat.getColor(context, night
                ? WeatherColors.rain_night
                : WeatherColors.rain);
        }
        fillPaint.setColor(foregroundColor);
        return this;
    }

    public void draw(Canvas graphics) {
        // The constructor sets the background transparent, so no rounded rectangle is drawn until
        // its color is changed.
        if ((backgroundPaint != null) && (backgroundPaint.getColor() != Color.TRANSPARENT)) {
            graphics.drawRoundRect(0, 0, width, height, cornerRadius, cornerRadius, backgroundPaint);
        }
        if (hasData) {
            graphics.drawPath(path, fillPaint);
        }
        graphics.drawLine(startX, baseY, endX, baseY, axisPaint);
        var midHeight = baseY / 3F;
        for (int x = 0; x <= (endX - startX); x += gridStep * 2) {
            var currentX = startX + x;
            // This local endX is the end of one dash and shadows the field only inside the loop
            // body; the loop condition still uses the field, so dashes of gridStep alternate with
            // equal gaps at one and two thirds above the baseline.
            var endX = currentX + gridStep;
            var currentY = baseY - midHeight;
            graphics.drawLine(currentX, currentY, endX, currentY, gridPaint);
            currentY = baseY - midHeight * 2;
            graphics.drawLine(currentX, currentY, endX, currentY, gridPaint);
        }
        for (int i = 0, step = showEveryOther ? 2 : 1; i < labels.length; i += step) {
            // Ticks sit at (i + 1) / 6 of the range: over 0 to 600 they fall at 100 through 500,
            // and with showEveryOther only 10, 30 and 50 min are drawn.
            var x = startX + (float) (i + 1) / (labels.length + 1) * (endX - startX);
            graphics.drawLine(x, baseY + (float) tickHeight / 2, x, baseY - (float) tickHeight / 2, axisPaint);
            // Shifts left by half the label width so the text centers on its tick, with its
            // baseline one pixel above totalHeight.
            x = (int) x - (labelRects[i].right - labelRects[i].left) / 2;
            graphics.drawText(labels[i], x, totalHeight - 1, textPaint);
        }
        for (int i = 0; i < INTENSITY_LABELS.length; i++) {
            var y = baseY - midHeight * i;
            // This reduces to y - midHeight / 2, the middle of band i: with baseY 300 and
            // midHeight 100, LIGHT, MED and HEAVY center at 250, 150 and 50 before the half-height
            // shift.
            y = y - (y - (y - midHeight)) / 2;
            y += intensityRects[i].height() / 2F;
            graphics.drawText(INTENSITY_LABELS[i], startX, y, textPaint);
        }
    }

    public final void updateLabelVisibility() {
        // With a 600 px range each of six slots is 100 px, so a "50 min" label 120 px wide makes
        // only every other label show.
        showEveryOther = maxLabelBounds.width() > (endX - startX) / (labels.length + 1);
    }

    public final String measureLabel(float value, Rect bounds) {
        var label = String.format(Locale.US, "%.0f min", value);
        textPaint.getTextBounds(label, 0, label.length(), bounds);
        return label;
    }
}
