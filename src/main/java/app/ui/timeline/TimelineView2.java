/*
 * Draws one row of a timeline: a colored bar at the left edge, a time label, an optional sub
 * label, and a rounded "lozenge" holding a value and its suffix that slides sideways by
 * lozengeOffset. onSizeChanged sets centerY, the lozenge bounds and the tick size, then refreshes
 * the label position, sub-label metrics, text fit and tick path. Those helpers read centerY and
 * bounds, so their results only make sense after a size has been set. animateTo slides and
 * recolors the lozenge while fading its text. onTouch records the press position so that onClick
 * can forward only clicks that land on the lozenge.
 */
package app.ui.timeline;

import app.util.UnitConverter;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;

import app.util.AppResources;
import net.bravidex.darksky.R;

@SuppressLint("ViewConstructor")
public class TimelineView2 extends View implements View.OnClickListener, View.OnTouchListener {

    public final TextPaint labelPaint;
    public final TextPaint valuePaint;
    public final TextPaint timeTextPaint;
    public final Paint lozengeFillPaint;
    public final Paint lozengeStrokePaint;
    public ValueAnimator positionAnimator;
    public ValueAnimator alphaAnimator;
    public StaticLayout textLayout;
    public final Paint barPaint;
    public final int[] colors;
    public final int conditionsBarWidth;
    public final int conditionLabelWidth;
    public final int valueLabelTextSize;
    public final int maxRange;
    public final int barRadius;
    public final int cornerRadius;
    /**
     * Horizontal shift of the lozenge in pixels, measured from labelEndX. animateTo animates it,
     * and both onDraw and onClick add it to the lozenge position.
     */
    public float lozengeOffset;
    /**
     * Left edge of the lozenge before any shift. It is the sum of the bar width, the time label
     * width, the time label's start margin, its end margin and the condition label width.
     */
    public final float labelEndX;
    public final int lozengeMarginEnd;
    public final int lozengeBackground;
    public final int lozengeTextColor;
    public final int lozengeMaxHeight;
    public final int lozengeMinHeight;
    public final int lozengeVerticalMargin;
    public final int dividerMargin;
    public final int dividerInset;
    /**
     * This is true only when the themed lozenge text color is exactly opaque white.
     */
    public final boolean isLightText;
    /**
     * The angle is in degrees. rotatePoint turns by angle minus 180, so a value of 180 leaves the
     * tick unrotated.
     */
    public double angle;
    public Path tickPath;
    public String text;
    public String unit;
    /**
     * When this is set, the text is laid out with ALIGN_NORMAL and a tick is drawn after it.
     * Otherwise the text is centered and no tick is drawn.
     */
    public boolean leftAligned;
    public float tickHeight;
    public float tickWidth;
    /**
     * unitX, textX and textY are offsets inside the lozenge, and fitText computes them.
     */
    public float unitX;
    public float textY;
    public float textX;
    public String label;
    public String subLabel;
    public float subLabelWidth;
    public StaticLayout subLayout;
    /**
     * The offset is 1.25 dp. fitText uses all of it, half of it or none of it to nudge "°" and "%"
     * values to the right.
     */
    public final float tickOffset;
    public final Paint tickPaint;
    public View.OnClickListener clickListener;
    public Path outlinePath;
    public RectF bounds;
    public boolean roundTop;
    public boolean roundBottom;
    public boolean hasSubLabel;
    /**
     * Holds the x and y of the time label baseline. The constructor sets x once, and
     * updateLabelPosition sets y after each resize.
     */
    public final float[] labelPos;
    public final float[] subLabelPos;
    /**
     * The x coordinate of the last ACTION_DOWN, in view coordinates. It is read by onClick.
     */
    public float touchX;
    public final Paint dividerPaint;

    public TimelineView2(Context context, int[] colors, boolean roundTop, boolean roundBottom) {
        super(context);

        this.roundTop = roundTop;
        this.roundBottom = roundBottom;

        outlinePath = new Path();
        bounds = new RectF();
        labelPos = new float[2];
        subLabelPos = new float[2];

        // A horizontal density of 480 dpi or more selects the high-density value text size.
        boolean isHighDensity = getResources().getDisplayMetrics().xdpi >= 480;

        this.colors = colors;
        dividerMargin = getResources().getDimensionPixelSize(R.dimen.timeline_divider_margin);
        // This uses integer arithmetic, so a 12 px margin gives 48 / 5 = 9 px.
        dividerInset = dividerMargin * 4 / 5;
        conditionsBarWidth = getResources().getDimensionPixelSize(R.dimen.conditions_bar_width);
        conditionLabelWidth = getResources().getDimensionPixelSize(R.dimen.condition_label_width);
        valueLabelTextSize = getResources()
                .getDimensionPixelSize(isHighDensity ? R.dimen.timeline_value_label_text_size_high_density
                        : R.dimen.timeline_value_label_text_size);
        barRadius = getResources().getDimensionPixelSize(R.dimen.sky_condition_bar_radius);
        maxRange = getResources().getDimensionPixelSize(R.dimen.timeline_max_range);
        lozengeMaxHeight = getResources().getDimensionPixelSize(R.dimen.timeline_lozenge_max_height);
        lozengeMinHeight = getResources().getDimensionPixelSize(R.dimen.timeline_lozenge_min_height);
        lozengeVerticalMargin = getResources().getDimensionPixelSize(R.dimen.timeline_lozenge_vertical_margin);
        lozengeMarginEnd = getResources().getDimensionPixelSize(R.dimen.timeline_lozenge_margin_end);
        lozengeBackground = getResources().getColor(R.color.background_timeline_lozenge);
        lozengeTextColor = AppResources.getThemedColor(context, R.color.text_color_timeline_lozenge);

        int timeLabelWidth = UnitConverter.use24HourClock ? getResources()
                .getDimensionPixelSize(R.dimen.time_24hr_label_width) : getResources().getDimensionPixelSize(R
                .dimen.time_12hr_label_width);
        // The x positions build from left to right: the bar, then the time label, then its start
        // margin, which gives the label x. The end margin after that gives the sub-label x.
        int labelsWidth = conditionsBarWidth
                + timeLabelWidth;
        labelPos[0] = labelsWidth + getResources().getDimensionPixelSize(R.dimen.time_label_margin_start);
        subLabelPos[0] = labelPos[0] + getResources().getDimensionPixelSize(R.dimen.time_label_margin_end);

        labelEndX = subLabelPos[0] + conditionLabelWidth;

        tickOffset = AppResources.dpToPx(getContext(), 1) * 1.25f;
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.lozenge_corner_radius);
        isLightText = lozengeTextColor == Color.WHITE;

        int textColor = AppResources.getColor(context, R.color.text);
        timeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        timeTextPaint.setStyle(Paint.Style.FILL);
        timeTextPaint.setTextAlign(Paint.Align.RIGHT);
        timeTextPaint.setColor(textColor);
        timeTextPaint.setTypeface(AppResources.getTypeface(context, 3));
        timeTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.timeline_time_label_text_size));

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(textColor);
        labelPaint.setTypeface(AppResources.getTypeface(context, 67));
        labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.condition_label_text_size));

        valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setTypeface(AppResources.getTypeface(getContext(), 4));
        valuePaint.setColor(lozengeTextColor);
        valuePaint.setTextSize(valueLabelTextSize);

        lozengeFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lozengeFillPaint.setStyle(Paint.Style.FILL);
        lozengeFillPaint.setColor(lozengeBackground);

        lozengeStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lozengeStrokePaint.setStyle(Paint.Style.STROKE);
        lozengeStrokePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.lozenge_stroke_width));
        lozengeStrokePaint.setColor(darken(lozengeBackground));

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(Color.TRANSPARENT);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(lozengeTextColor);
        tickPaint.setStrokeJoin(Paint.Join.MITER);
        tickPaint.setStrokeWidth(AppResources.dpToPx(getContext(), 1) * 1.5f);

        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(AppResources.getColor(context, R.color.timeline_separator));
        dividerPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.divider));

        // The touch listener always returns false, so the click listener still receives the tap
        // that onTouch has just recorded.
        setOnTouchListener(this);
        setOnClickListener(this);
    }

    public void animateTo(final float offset, String temperatureText, String unit, String description, final int targetColor, final boolean forceUpdateText) {
        // The free travel is the view width minus the lozenge width, minus its starting x, minus
        // the end margin. When this exceeds maxRange, offset is scaled into a maxRange-wide band
        // centered in the free space. For example, usable 500, maxRange 300 and offset 0.5 give
        // 150 + 100 = 250. Otherwise offset scales the whole usable width.
        float usableWidth = width - bounds.width() - this.labelEndX - lozengeMarginEnd;
        final float targetX = usableWidth > maxRange
                ? maxRange * offset + (usableWidth - maxRange) / 2
                : usableWidth * offset;

        // The text alpha and fill color are captured once, before the animation begins, so every
        // frame interpolates from the same starting values.
        final int textAlpha = valuePaint.getAlpha();
        final int startColor = lozengeFillPaint.getColor();
        final boolean colorUpdateNeeded = targetColor != startColor;
        final ArgbEvaluator evaluator = new ArgbEvaluator();

        // Running animators are canceled first so that an older animation cannot keep writing
        // lozengeOffset or the paint alphas.
        if (positionAnimator != null && positionAnimator.isRunning()) {
            positionAnimator.cancel();
        }

        if (alphaAnimator != null && alphaAnimator.isRunning()) {
            alphaAnimator.cancel();
        }

        positionAnimator = ValueAnimator.ofFloat(this.lozengeOffset, targetX);
        positionAnimator.setDuration(550);
        positionAnimator.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            if (forceUpdateText) {
                // elapsed = 550 × fraction, and the fade factor becomes min(1, elapsed / 350). The
                // text therefore fades fully out in the first 350 ms and stays hidden. At fraction
                // 0.5: elapsed 275, factor 1 − 75/350 ≈ 0.786, so alpha 255 becomes 54.
                float textAnimFraction = Math.max(0, (350 - animation.getDuration() * fraction) / 350);
                textAnimFraction = 1 - textAnimFraction;
                if (textAlpha > 0) {
                    final int newAlpha = (int) (textAlpha - textAlpha * textAnimFraction);
                    valuePaint.setAlpha(newAlpha);
                    tickPaint.setAlpha(newAlpha);
                }
            }
            if (colorUpdateNeeded) {
                // The fill color is blended from the old color to the new one. The stroke is
                // re-derived through darken so it stays 10% darker than the fill.
                int color = (int) evaluator.evaluate(fraction, startColor, targetColor);
                lozengeFillPaint.setColor(color);
                lozengeStrokePaint.setColor(darken(color));
            }

            this.lozengeOffset = (float) animation.getAnimatedValue();
            invalidate();
        });
        // The new text, unit, description and the color-change flag go to ContentUpdateListener
        // rather than being applied here, so the old text is what fades out.
        positionAnimator.addListener(new ContentUpdateListener(this, temperatureText, unit, description, colorUpdateNeeded));
        positionAnimator.start();
    }

    public final void updateLabelPosition() {
        // Ascent is negative, so this places the baseline to center the glyphs on centerY. For
        // ascent −20 and descent 5: (5 − 18.8) / 2 = −6.9, so the baseline sits at centerY + 6.9.
        labelPos[1] = centerY - (timeTextPaint.descent() + timeTextPaint.ascent() * 0.94f) / 2;
    }

    public final void fitText() {
        // The text size is reset to full before shrinking, so text that was shrunk for a longer
        // earlier value can grow back.
        this.valuePaint.setTextSize(valueLabelTextSize);
        setTexts(text, unit);

        float tickGap = leftAligned ? 2.5f * AppResources.dpToPx(getContext(), 1) : 0;
        float targetW =
                leftAligned ? (bounds.width() - (tickWidth + tickGap)) * 0.75f : bounds.width() * 0.8f;
        float targetH = bounds.height() * 0.8f;
        // The loop shrinks the size in 0.5 px steps and rebuilds the layout each time. It stops
        // once the first line fits the target width and the layout fits 80% of the height, or once
        // the size reaches 8 px.
        while ((textLayout.getLineWidth(0) > targetW || textLayout.getHeight() > targetH)
                && valuePaint.getTextSize() > 8) {
            valuePaint.setTextSize(valuePaint.getTextSize() - 0.5f);
            setTexts(text, unit);
        }

        // The factor 1.03 places the layout slightly above exact centering.
        textY = centerY - (textLayout.getHeight() * 1.03f) / 2;
        if (leftAligned) {
            float textWidth = textLayout.getLineWidth(0);
            // The text, the gap and the tick are centered together as one group inside the
            // lozenge, and the tick begins right after the gap.
            textX = (bounds.width() - (textWidth + tickWidth + tickGap)) / 2;
            unitX = textX + textWidth + tickGap;
        } else {
            if ("°".equals(unit) || "%".equals(unit)) {
                float lineWidth = textLayout.getLineWidth(0);
                float lozengeWidth = bounds.width();
                // A short line is nudged right by the full tickOffset. A line up to 86% of the
                // lozenge width gets half of it, and anything wider is left unshifted.
                textX = lineWidth <= lozengeWidth * 0.66f ? tickOffset : (lineWidth <= lozengeWidth * 0.86f ? tickOffset / 2 : 0);
            } else {
                textX = 0;
            }
        }
    }

    public final void buildTickPath() {
        // The path forms an arrow: a caret from left-middle up to top-center and down to
        // right-middle, then a shaft from top-center to bottom-center. Every point is rotated
        // about the middle of the tick square, at x = tickWidth / 2 and y = centerY. The path's x
        // values start at 0, and onDraw translates it into place.
        Path path = new Path();
        float originX = 0;
        float midX = originX + tickWidth / 2;
        float originY = centerY;

        float topY = originY - tickHeight / 2;
        PointF start = rotatePoint(midX, originY, originX, originY);
        path.moveTo(start.x, start.y);

        PointF mid = rotatePoint(midX, originY, midX, topY);
        path.lineTo(mid.x, mid.y);

        PointF end = rotatePoint(midX, originY, originX + tickWidth, originY);
        path.lineTo(end.x, end.y);

        path.moveTo(mid.x, mid.y);
        PointF bottom = rotatePoint(midX, originY, midX, topY + tickHeight);
        path.lineTo(bottom.x, bottom.y);

        tickPath = path;
    }

    public float centerY;

    @Override
    public void onClick(View v) {
        // bounds.left already equals labelEndX, so this span is the lozenge's current horizontal
        // extent once the animated shift is added.
        float startX = lozengeOffset + labelEndX;
        float endX = startX + bounds.width();
        if (touchX >= startX && touchX <= endX) {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The rounded outline exists only when a rounding flag is set, because onSizeChanged
        // builds it only in that case. Otherwise a plain rectangle covers the bar width at full
        // height.
        if (roundBottom || roundTop) {
            canvas.drawPath(outlinePath, barPaint);
        } else {
            canvas.drawRect(0, 0, conditionsBarWidth, height, barPaint);
        }

        if (label != null) {
            canvas.drawText(label, labelPos[0], labelPos[1], timeTextPaint);
        }

        if (hasSubLabel && subLabel != null) {
            canvas.save();
            canvas.translate(subLabelPos[0], subLabelPos[1]);
            subLayout.draw(canvas);
            canvas.restore();
        }

        // barPaint starts transparent, so the lozenge and the divider stay hidden until a bar
        // color has been set.
        if (bounds.width() > 0 && barPaint.getColor() != Color.TRANSPARENT) {
            boolean saved = false;
            // The saved flag records whether a restore is owed, which keeps save and restore
            // balanced whether the shift, the text, both or neither caused the save.
            if (lozengeOffset > 0) {
                canvas.save();
                canvas.translate(lozengeOffset, 0);
                saved = true;
            }

            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, lozengeFillPaint);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, lozengeStrokePaint);

            if (text != null) {
                if (!saved) {
                    canvas.save();
                    saved = true;
                }
                // The layout draws from x = 0, so labelEndX is added to reach the lozenge's left
                // edge inside the shifted canvas.
                canvas.translate(labelEndX + textX, textY);
                textLayout.draw(canvas);
                if (leftAligned && tickPath != null) {
                    // This undoes textX and textY. The net translation becomes labelEndX + unitX
                    // horizontally and 0 vertically, which is where buildTickPath's coordinates
                    // apply.
                    canvas.translate(-textX + unitX, -textY);
                    canvas.drawPath(tickPath, tickPaint);
                }
            }

            if (saved) {
                canvas.restore();
            }
            // The divider is drawn after the restore, in unshifted coordinates, so lozengeOffset
            // is added explicitly. It runs from after the sub label, or from the sub-label x when
            // there is none, to dividerInset short of the lozenge.
            float lineStartX = hasSubLabel && subLabel != null
                    ? subLabelPos[0] + subLabelWidth + dividerMargin : subLabelPos[0];
            canvas.drawLine(lineStartX, centerY, labelEndX + lozengeOffset - dividerInset, centerY, dividerPaint);
        }
    }

    public int width;
    public int height;

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // A 0×0 size is ignored, so the existing geometry is kept.
        if (w == 0 && h == 0) {
            return;
        }

        width = w;
        height = h;
        centerY = height / 2f;

        if (roundTop || roundBottom) {
            buildOutline(conditionsBarWidth, height);
        }

        // lozengeHeight starts no larger than h, so the branch always runs and the height ends up
        // as h capped at lozengeMaxHeight. For example, h 200, a cap of 120 and a margin of 16
        // give a height of 104 and a width of 145.6.
        int lozengeHeight = Math.min(h, lozengeMinHeight);
        if (h >= lozengeHeight) {
            lozengeHeight = h > lozengeMaxHeight ? lozengeMaxHeight : h;
        }

        lozengeHeight = lozengeHeight - lozengeVerticalMargin;
        float halfHeight = lozengeHeight / 2f;
        bounds = new RectF(labelEndX, centerY - halfHeight,
                labelEndX + lozengeHeight * 1.4f, centerY + halfHeight);

        // The tick is a square one third of the lozenge height. It is set before fitText and
        // buildTickPath, which both read it.
        tickHeight = lozengeHeight / 3f;
        tickWidth = tickHeight;

        if (label != null) {
            updateLabelPosition();
        }
        if (subLayout != null) {
            updateSubLabelLayout();
        }
        if (text != null) {
            fitText();
        }
        if (leftAligned) {
            buildTickPath();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
        }
        return false;
    }

    /**
     * Both strings are dereferenced for their lengths, so neither may be null.
     */
    public final void setTexts(String mainText, String suffix) {
        boolean isDegrees = "°".equals(suffix);
        boolean isPercent = "%".equals(suffix);
        // The suffix is drawn at full size for "°", 80% for "%" and 70% for anything else.
        float suffixSize = isDegrees ? 1f : isPercent ? 0.8f : 0.7f;
        String wholeText = AppResources.concat(mainText, suffix);
        SpannableString str = new SpannableString(wholeText);
        str.setSpan(new RelativeSizeSpan(suffixSize), mainText.length(), mainText.length() + suffix.length(),
                SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        // The wrap width is the lozenge width rounded down and clamped at 0.
        int maxWidth = (int) Math.max(0, Math.floor(bounds.width()));
        Layout.Alignment align = leftAligned ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_CENTER;
        // API 23 and later use the builder. Older versions use the constructor with spacing
        // multiplier 1, extra spacing 0 and no padding, which matches the builder's
        // setIncludePad(false).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textLayout = StaticLayout.Builder.obtain(str, 0, str.length(), valuePaint, maxWidth)
                    .setIncludePad(false).setAlignment(align).build();
        } else {
            textLayout = new StaticLayout(str, valuePaint, maxWidth, align, 1, 0, false);
        }
    }

    public final void buildOutline(int w, int h) {
        float radiusX = barRadius;
        float radiusY = barRadius;
        // Each radius is capped at half the side so that opposite corners never overlap. For
        // example, w = 9 and barRadius = 5 give radiusX = 4.5.
        if (radiusX > w / 2) {
            radiusX = w / 2f;
        }
        if (radiusY > h / 2) {
            radiusY = h / 2f;
        }

        float horizontalEdgeLength = w - 2 * radiusX;
        float verticalEdgeLength = h - 2 * radiusY;

        outlinePath = new Path();

        // The outline is traced counterclockwise from the right edge. Each rQuadTo, with its
        // control point at the corner, draws one rounded corner, and the following edges are
        // shortened by the radii.
        if (roundTop && roundBottom) {
            outlinePath.moveTo(w, radiusY);
            outlinePath.rQuadTo(0, -radiusY, -radiusX, -radiusY);
            outlinePath.rLineTo(-horizontalEdgeLength, 0);
            outlinePath.rQuadTo(-radiusX, 0, -radiusX, radiusY);
            outlinePath.rLineTo(0, verticalEdgeLength);
            outlinePath.rQuadTo(0, radiusY, radiusX, radiusY);
            outlinePath.rLineTo(horizontalEdgeLength, 0);
            outlinePath.rQuadTo(radiusX, 0, radiusX, -radiusY);
        } else if (roundTop) {
            outlinePath.moveTo(w, radiusY);
            outlinePath.rQuadTo(0, -radiusY, -radiusX, -radiusY);
            outlinePath.rLineTo(-horizontalEdgeLength, 0);
            outlinePath.rQuadTo(-radiusX, 0, -radiusX, radiusY);
            // The bottom is square here, so the left edge runs the remaining radiusY down to the
            // bottom.
            outlinePath.rLineTo(0, verticalEdgeLength + radiusY);
            outlinePath.rLineTo(w, 0);
        } else if (roundBottom) {
            outlinePath.moveTo(w, 0);
            outlinePath.rLineTo(-w, 0);
            outlinePath.rLineTo(0, verticalEdgeLength + radiusY);
            outlinePath.rQuadTo(0, radiusY, radiusX, radiusY);
            outlinePath.rLineTo(horizontalEdgeLength, 0);
            outlinePath.rQuadTo(radiusX, 0, radiusX, -radiusY);
        } else {
            outlinePath.moveTo(w, 0);
            outlinePath.rLineTo(-w, 0);
            outlinePath.rLineTo(0, h);
            outlinePath.rLineTo(w, 0);
            outlinePath.rLineTo(0, -h);
        }

        outlinePath.close();
    }

    public final void updateSubLabelLayout() {
        // The sub label is vertically centered, using the same 1.03 factor as the value text.
        subLabelPos[1] = centerY - (subLayout.getHeight() * 1.03f) / 2;
        if (subLayout.getLineCount() > 1) {
            // Only the first two lines are measured, and the wider of them is used.
            subLabelWidth = Math.max(subLayout.getLineWidth(0), subLayout.getLineWidth(1));
        } else {
            subLabelWidth = subLayout.getLineWidth(0);
        }
    }

    public void onAlphaUpdate(ValueAnimator animation) {
        // The animated value is cast to Integer, so the driving animator must produce Integer
        // values.
        int newAlpha = (Integer) animation.getAnimatedValue();
        valuePaint.setAlpha(newAlpha);
        tickPaint.setAlpha(newAlpha);
        invalidate();
    }

    public final int darken(int color) {
        // Each channel is scaled to 90% and truncated, for example 200 becomes 180. Alpha is
        // forced to 255 whatever the input alpha was.
        int r = (int) (.9f * Color.red(color));
        int g = (int) (.9f * Color.green(color));
        int b = (int) (.9f * Color.blue(color));
        return Color.argb(0xff, r, g, b);
    }

    public final PointF rotatePoint(float centerX, float centerY, float x, float y) {
        // This is a standard 2D rotation by (angle − 180) degrees about the center. Screen y grows
        // downward, so with angle 270 the relative point (1, 0) maps to (0, 1), which is directly
        // below the center.
        double radians = Math.toRadians(angle - 180.0);

        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);

        float newX = x - centerX;
        float newY = y - centerY;

        // rotate point
        float rotatedX = newX * cos - newY * sin + centerX;
        float rotatedY = newX * sin + newY * cos + centerY;

        return new PointF(rotatedX, rotatedY);
    }
}
