/*
 * Lays out a weather icon on the left and, stacked to its right, a large temperature line over a
 * smaller feels-like line. init creates the three children once for every constructor.
 * bindConditions fills the text and icon and updates leadingDigitIsOne and iconTopOffset.
 * onMeasure sizes the view as icon plus gap plus the wider text line. onLayout centres both
 * columns vertically, with the lines drawn slightly overlapping, and nudges them so their digits
 * line up.
 */
package net.bravidex.darksky.ui;

import app.data.forecast.AnimatableIcon;
import app.data.forecast.WeatherForecast;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.util.AppResources;

import net.bravidex.darksky.R;

public class CurrentConditionsHeaderView extends ViewGroup {
    public DarkSkyTextView temperatureView;
    public DarkSkyTextView feelsLikeView;
    public ImageView iconView;

    /**
     * Equals 1 sp in pixels and is the unit by which onLayout shifts the feels-like line.
     */
    public int textSpacing;
    /**
     * True when the rounded temperature's first digit is 1. onLayout uses it to shift the
     * feels-like line further right.
     */
    public boolean leadingDigitIsOne;
    /**
     * Holds the extra downward shift of the icon in px. It is 0 until the first bind and is
     * counted in the measured height.
     */
    public int iconTopOffset;

    public int horizontalSpacing;
    /**
     * This value is negative (-8 dp), so the feels-like line is pulled up into the temperature
     * line's bounds. At density 2 it is -16 px.
     */
    public int verticalSpacing;

    public CurrentConditionsHeaderView(Context context) {
        super(context);
        init(context);
    }

    public CurrentConditionsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CurrentConditionsHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CurrentConditionsHeaderView(Context context, AttributeSet attrs, int defStyle, int defStyleSecondary) {
        super(context, attrs, defStyle, defStyleSecondary);
        init(context);
    }

    public final void init(Context context) {
        // Together with setClickable below, this gives the whole header a pressed and selected
        // background.
        setBackground(AppResources.getThemedDrawable(context, android.R.attr.selectableItemBackground));

        Resources res = getResources();
        int iconSize = res.getDimensionPixelSize(R.dimen.icon_large_size);
        iconView = new ImageView(context);
        iconView.setLayoutParams(new LayoutParams(iconSize, iconSize));
        // Each child copies the parent's pressed and focused state.
        iconView.setDuplicateParentStateEnabled(true);

        temperatureView = new DarkSkyTextView(context);
        temperatureView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        temperatureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        temperatureView.setFont(4);
        temperatureView.setIncludeFontPadding(false);
        temperatureView.setDuplicateParentStateEnabled(true);

        feelsLikeView = new DarkSkyTextView(context);
        feelsLikeView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        feelsLikeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        feelsLikeView.setFont(3);
        feelsLikeView.setIncludeFontPadding(false);
        feelsLikeView.setDuplicateParentStateEnabled(true);

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        horizontalSpacing = AppResources.dpToPx(getContext(), 5);
        // The cast truncates toward zero, so density 2.625 gives -21 rather than -21.0.
        verticalSpacing = (int)(-8 * metrics.density);
        textSpacing = (int)(1 * metrics.scaledDensity); // dp/sp -> px

        addView(iconView);
        addView(temperatureView);
        addView(feelsLikeView);

        setClickable(true); // enables touch events and stateful pressed drawing
        setFocusable(true);
    }

    public void bindConditions(WeatherForecast forecast) {
        final long temperature = Math.round(forecast.currently.temperature);
        final long feelsLikeTemp = Math.round(forecast.currently.apparentTemperature);

        long leadingDigit = temperature;
        // Strips digits until one is left. For example, 87 becomes 8 and 104 becomes 10, then 1. A
        // negative such as -12 is never above 9, so it stays -12 and leadingDigitIsOne is false.
        while (leadingDigit > 9)
            leadingDigit /= 10;
        leadingDigitIsOne = leadingDigit == 1;

        temperatureView.setText(AppResources.formatTemperature(forecast.currently.temperature));

        final Resources res = getResources();
        feelsLikeView.setText(res.getString(R.string.feels_like_temp, feelsLikeTemp));

        AnimatableIcon ai = AppResources.getWeatherIcon(forecast.currently, false, forecast.isDaytime(), "_large");
        ai.showIn(iconView);
        DisplayMetrics metrics = res.getDisplayMetrics();
        // use a smaller top offset for precipitation icons
        int dp = ai.iconName.contains("precip") ? 3 : 5;
        int topOffset = (int) (metrics.scaledDensity * dp);
        // Only invalidates when the offset actually changes.
        if (topOffset != iconTopOffset) {
            iconTopOffset = topOffset;
            invalidate();
        }

        setContentDescription(res.getString(
                R.string.today_header_content_description,
                temperature, feelsLikeTemp, forecast.currently.summary));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int availableHeight = b - t - getPaddingTop() - getPaddingBottom();

        int iconHeight = iconView.getMeasuredHeight();
        // The icon is centred in the padded height, then pushed down. Example: availableHeight
        // 200, icon 150, offset 15 and paddingTop 0 give 15 + 25 + 0 = 40.
        int iconTop = iconTopOffset + (availableHeight - iconHeight)/2 + getPaddingTop();
        // icon gets drawn at the left edge of its space
        int iconLeft = getPaddingLeft();
        int iconRight = iconLeft + iconView.getMeasuredWidth();
        iconView.layout(iconLeft, iconTop, iconRight, iconTop + iconHeight);

        int temperatureWidth = temperatureView.getMeasuredWidth();
        int temperatureHeight = temperatureView.getMeasuredHeight();
        int feelsLikeHeight = feelsLikeView.getMeasuredHeight();
        int feelsLikeWidth = feelsLikeView.getMeasuredWidth();

        // Includes the negative verticalSpacing, so the stacked text block is shorter than the two
        // lines' sum.
        int textHeight = temperatureHeight + feelsLikeHeight + verticalSpacing;
        // text gets drawn at the left of the remaining space
        int textLeft = iconRight + horizontalSpacing;
        int textTop = (availableHeight - textHeight)/2 + getPaddingTop();

        // draw temperature text at top
        int temperatureBottom = textTop + temperatureHeight;
        // if the "feels like" text is wider than a single-digit <temperature>, offset
        // the <temperature> text so that the right sides of each line up
        int tempLeft;
        // Applies only when the temperature text is exactly two characters long. Example:
        // feels-like 180 px wide and temperature 120 px shifts the temperature 60 px right.
        if (feelsLikeWidth > temperatureWidth && temperatureView.length()==2) {
            tempLeft = textLeft + feelsLikeWidth - temperatureWidth;
        } else {
            tempLeft = textLeft;
        }
        temperatureView.layout(tempLeft, textTop, tempLeft + temperatureWidth, temperatureBottom);

        // draw "feels like" text at bottom
        int feelsLikeTop = temperatureBottom + verticalSpacing;
        int feelsLikeLeft;
        // Text longer than two characters shifts the feels-like line by 3 × textSpacing after a
        // leading 1, otherwise by 1 ×. With textSpacing 3 px that is 9 px or 3 px.
        if (temperatureView.length() > 2)
            feelsLikeLeft = textLeft + (leadingDigitIsOne ? 3 : 1) * (textSpacing);
        else
            feelsLikeLeft = textLeft;
        feelsLikeView.layout(feelsLikeLeft, feelsLikeTop,
                feelsLikeLeft + feelsLikeWidth, feelsLikeTop + feelsLikeHeight);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured against the parent's own specs, with no space subtracted for the
        // other children.
        measureChild(iconView, widthMeasureSpec, heightMeasureSpec);
        measureChild(temperatureView, widthMeasureSpec, heightMeasureSpec);
        measureChild(feelsLikeView, widthMeasureSpec, heightMeasureSpec);

        // Example: icon 150, spacing 10, temperature 120 and feels-like 180 give a width of 340
        // before padding.
        int width = iconView.getMeasuredWidth()
                + horizontalSpacing
                + Math.max(temperatureView.getMeasuredWidth(), feelsLikeView.getMeasuredWidth());
        // Takes whichever is taller, the shifted icon or the overlapped text stack, so neither is
        // clipped.
        int height = Math.max(
                iconView.getMeasuredHeight() + iconTopOffset,
                temperatureView.getMeasuredHeight() + feelsLikeView.getMeasuredHeight() + verticalSpacing);

        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(width, height);
    }
}
