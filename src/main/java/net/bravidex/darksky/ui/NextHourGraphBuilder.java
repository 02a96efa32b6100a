/*
 * Draws a filled plot of up to-the-minute intensity values across a sixty-minute span onto a
 * Canvas, either one the caller supplies or a new Bitmap. The plot has a bottom axis, two lighter
 * lines splitting the height into thirds labelled LIGHT, MED and HEAVY, and ticks labelled every
 * ten minutes. Callers configure it through chained setters and then call drawGraph or
 * createBitmap. The shared textBounds rect links label measuring to layout: getLabelOffset reads
 * its height to reserve a band under the axis for the minute labels, so it must be filled before
 * any drawing.
 */
package net.bravidex.darksky.ui;

import app.util.AppResources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

import net.bravidex.darksky.util.DarkSkyUtil;

public class NextHourGraphBuilder {

    public static final String TAG = "NextHourGraphBuilder";
    /**
     * In dp; it is converted to pixels both here and in setLabelTextSize.
     */
    private final static int DEFAULT_LABEL_TEXT_SIZE = 12;
    private final static int DEFAULT_LABEL_COLOR = Color.BLACK;
    private final static int DEFAULT_BOTTOM_AXIS_COLOR = Color.BLACK;
    private final static int DEFAULT_TOP_AXIS_COLOR = Color.DKGRAY;
    /**
     * Partly translucent fill (alpha 160 of 255), so the level lines behind it stay visible.
     */
    private final static int DEFAULT_GRAPH_COLOR = Color.argb(160, 67, 161, 235);
    private final static int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;

    private final Context context;
    private Paint bottomAxisPaint;
    private Paint topAxisPaint;
    private Paint labelPaint;
    private Paint graphPaint;
    private int backgroundColor;

    /**
     * Scratch rect overwritten by every generateLabelTextBounds call; it always holds the bounds
     * of the last label measured.
     */
    private Rect textBounds;
    private float[] intensities;

    /**
     * Pixel sizes fixed at construction; later text-size changes do not alter them.
     */
    private final int tickHeight;
    private final int bottomLabelTopMargin;
    /**
     * Drawing area in canvas pixels, all 0 until setX and setY are called; the top is taken to be
     * y = 0, because heights scale against bottom itself.
     */
    private int left;
    private int right;
    private int bottom;

    public NextHourGraphBuilder(Context context) {
        this.context = context;

        bottomAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bottomAxisPaint.setColor(DEFAULT_BOTTOM_AXIS_COLOR);
        bottomAxisPaint.setStrokeWidth(DarkSkyUtil.dpToPx(context, 1));

        topAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        topAxisPaint.setColor(DEFAULT_TOP_AXIS_COLOR);
        // One raw pixel, unlike the bottom axis whose width is passed through dpToPx.
        topAxisPaint.setStrokeWidth(1);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(DEFAULT_LABEL_COLOR);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTypeface(AppResources.getTypeface(context, 35));
        labelPaint.setTextSize(DarkSkyUtil.dpToPx(context, DEFAULT_LABEL_TEXT_SIZE));

        graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphPaint.setColor(DEFAULT_GRAPH_COLOR);

        backgroundColor = DEFAULT_BACKGROUND_COLOR;

        tickHeight = DarkSkyUtil.dpToPx(context, 5);
        bottomLabelTopMargin = DarkSkyUtil.dpToPx(context, 3);
        // The rect must exist before the measuring call that follows, or getLabelOffset would have
        // no text height to read.
        textBounds = new Rect();

        //init text bounds
        generateLabelTextBounds(50);
    }

    /**
     * The array is kept by reference and read only at draw time; null skips the fill.
     */
    public NextHourGraphBuilder setIntensities(float[] intensities) {
        this.intensities = intensities;
        return this;
    }

    public NextHourGraphBuilder setX(int left, int right) {
        this.left = left;
        this.right = right;
        return this;
    }

    public NextHourGraphBuilder setY(int bottom) {
        this.bottom = bottom;
        return this;
    }

    public NextHourGraphBuilder setBottomAxisColor(int color) {
        this.bottomAxisPaint.setColor(color);
        return this;
    }

    public NextHourGraphBuilder setTopAxisColor(int color) {
        this.topAxisPaint.setColor(color);
        return this;
    }

    public NextHourGraphBuilder setLabelTextColor(int color) {
        this.labelPaint.setColor(color);
        return this;
    }

    /**
     * The size is given in dp.
     */
    public NextHourGraphBuilder setLabelTextSize(int textSizeDp) {
        this.labelPaint.setTextSize(DarkSkyUtil.dpToPx(context, textSizeDp));
        //need to regen bounds for offset calculation
        generateLabelTextBounds(50);
        return this;
    }

    public NextHourGraphBuilder setGraphColor(int color) {
        this.graphPaint.setColor(color);
        return this;
    }

    public NextHourGraphBuilder setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    /**
     * Returns null when the bitmap cannot be allocated, so callers must check the result.
     */
    @Nullable
    @CheckResult
    public Bitmap createBitmap(int width, int height) {
        Bitmap bitmap = null;
        try {
            // ARGB_4444 uses 2 bytes per pixel, against 4 for ARGB_8888.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            drawGraph(canvas);
        } catch (OutOfMemoryError error) {
            Crashlytics.logException(error);
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * The background is drawn first and the outline last, so axes and labels sit on top of the
     * fill.
     */
    public void drawGraph(Canvas canvas) {
        canvas.drawColor(backgroundColor);

        // A null array, or one whose getMax result is not positive, leaves only the empty outline.
        if (intensities != null && DarkSkyUtil.getMax(intensities) > 0) {
            drawIntensities(canvas);
        }

        drawOutline(canvas);
    }

    private void drawIntensities(Canvas canvas) {
        // The axis is raised above the full bottom by the label band, so the minute labels fit
        // underneath it.
        int bottom = this.bottom - getLabelOffset();
        final Path path = new Path();
        path.moveTo(left, bottom);
        for (int i = 0; i < intensities.length; i++) {
            // Values are clipped at 45, so anything higher reaches the top edge.
            final float value = Math.min(intensities[i], 45);
            // With left 0, right 300 and 61 samples, i = 30 gives x = 300 * 30 / 60 = 150. The int
            // maths truncates before the result becomes a float.
            final float x = left + (right - left) * i / (intensities.length - 1);
            // With bottom 100, a value of 45 gives y = 0, the top, and a value of 15 gives y = 100
            // - 1500 / 45 ≈ 66.7.
            final float y = bottom - bottom * value / 45;
            path.lineTo(x, y);
        }
        // These two segments close the shape along the axis so drawPath fills the area under the
        // curve.
        path.lineTo(right, bottom);
        path.lineTo(left, bottom);
        canvas.drawPath(path, graphPaint);
    }

    private void drawOutline(Canvas canvas) {
        int bottom = this.bottom - getLabelOffset();

        canvas.drawLine(left, bottom, right, bottom, bottomAxisPaint);
        // Integer division happens before the float conversion: a bottom of 100 gives 33, placing
        // the level lines at y = 67 and y = 34.
        float thirdHeight = bottom / 3;
        canvas.drawLine(left, bottom - thirdHeight, right, bottom - thirdHeight, topAxisPaint);
        canvas.drawLine(left, bottom - 2 * thirdHeight, right, bottom - 2 * thirdHeight, topAxisPaint);

        // Five ticks, at 10 through 50. The 0 and 60 positions would fall on the left and right
        // edges and are not drawn.
        for (float tick = 10; tick < 60; tick += 10) {
            // With a width of 300, tick 10 lands at x = left + 50.
            float x = left + (right - left) * tick / 60;
            canvas.drawLine(x, bottom + tickHeight / 2, x, bottom - tickHeight / 2, bottomAxisPaint);

            // This also rewrites textBounds. The loop ends on 50, so afterwards textBounds again
            // holds the "50 min" bounds, matching what the constructor set.
            String text = generateLabelTextBounds(tick);
            // Shifts the label left by half its measured width so it is centred on the tick.
            int offsetX = (int) x - (textBounds.right - textBounds.left) / 2;
            // The baseline sits one pixel above the full bottom, inside the band that
            // getLabelOffset reserved.
            int offsetY = this.bottom - (1);

            canvas.drawText(text, offsetX, offsetY, labelPaint);
        }

        // Each level label is left-aligned and sits bottomLabelTopMargin above its line.
        canvas.drawText("LIGHT", left, bottom - bottomLabelTopMargin, labelPaint);
        canvas.drawText("MED", left, bottom - bottomLabelTopMargin - thirdHeight, labelPaint);
        canvas.drawText("HEAVY", left, bottom - bottomLabelTopMargin - 2 * thirdHeight, labelPaint);
    }

    //WARNING: updates `textBounds` Rect as well
    @NonNull
    private String generateLabelTextBounds(float tick) {
        // Locale.US keeps the digit format fixed, and "%.0f" drops the fraction, so 10f becomes
        // "10 min".
        String text = String.format(Locale.US, "%.0f min", tick);
        labelPaint.getTextBounds(text, 0, text.length(), textBounds);
        return text;
    }

    //requires textBounds to have been generated beforehand
    private int getLabelOffset() {
        // A text height of 12, a tick height of 5 (halved to 2 by int division) and a margin of 3
        // give a 17-pixel band.
        return Math.abs(textBounds.bottom - textBounds.top)
                + tickHeight / 2
                + bottomLabelTopMargin;
    }
}
