/*
 * Builds a vertical, centered card in code from an icon above a text label, on a selectable
 * background. The content of both comes from optional XML attributes. Nothing keeps a reference to
 * the two children, so their content is set only by the attributes read here.
 */
package net.bravidex.darksky.ui;

import app.base.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.AppResources;

import net.bravidex.darksky.R;

public class ReportWeatherCard extends LinearLayout {

    public ReportWeatherCard(Context context) {
        super(context);
        initView(context, null, 0, 0);
    }

    public ReportWeatherCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0, 0);
    }

    public ReportWeatherCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr, 0);
    }

    public ReportWeatherCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr, defStyleRes);
    }

    public final void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.selector_report_card_background);
        setGravity(Gravity.CENTER);

        int iconWidthAndHeight = getResources().getDimensionPixelSize(R.dimen.report_icon_size);
        ImageView icon = new ImageView(context);
        icon.setLayoutParams(new LayoutParams(iconWidthAndHeight, iconWidthAndHeight));

        DarkSkyTextView label = new DarkSkyTextView(context);
        label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // 6 dp of padding on start, top and end, and none at the bottom. The text size is an exact
        // pixel dimension, so no scaled-pixel conversion is added.
        int horizontalPadding = AppResources.dpToPx(context, 6);
        label.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, 0);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.report_weather_card_text_size));
        label.setGravity(Gravity.CENTER);

        addView(icon);
        addView(label);

        // Setting the card's selected state again passes it down to the new icon and label, so
        // their state-based drawables match the card.
        setSelected(isSelected());

        // Index 0 is the icon resource and index 1 the label text. Without them the icon gets
        // resource 0 and the label null text. Any exception while reading is ignored, leaving the
        // children empty.
        if (attrs != null) {
            try {
                TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.ReportWeatherCard, defStyleAttr, defStyleRes);

                int iconResource = ta.getResourceId(0, 0);
                icon.setImageResource(iconResource);

                String labelText = ta.getString(1);
                label.setText(labelText);

                ta.recycle();
            }
            catch (Exception ex) {

            }
        }
    }
}
