/*
 * Shows three tappable labels separated by slash dividers and tracks which of three map modes is
 * active. Each tap calls setMode, which colors the chosen label black and the other two with a
 * shared inactive color. setMode also logs a MapMode analytics event and, by default, tells the
 * delegate the old and new modes.
 */
package net.bravidex.darksky.map.views;

import app.util.AppResources;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import androidx.core.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.DarkSkyTextView;
import net.bravidex.darksky.util.Analytics;
import net.bravidex.darksky.util.DarkSkyUtil;

public class SelectViewGroup extends LinearLayout {
    private static final float TEXT_LABEL_DP = 16;
    
    public enum SelectViewMode { PrecipForecastMode, RadarMode, TempMode };
    /**
     * Colors are applied only in setMode, so until its first call every label keeps the TextView
     * default color, even though the mode starts as PrecipForecastMode.
     */
    SelectViewMode mode = SelectViewMode.PrecipForecastMode;

    public interface SelectFeedback {
        public void selectionDidChange(SelectViewMode oldMode, SelectViewMode newMode);
    }
    /**
     * Must be non-null whenever setMode runs with delegateToListeners true, because it is called
     * without a check.
     */
    SelectFeedback delegate = null;
    
    TextView precipLabel;
    TextView radarLabel;
    TextView temperatureLabel;
    
    public SelectViewGroup(Context context, SelectFeedback inDelegate) {
        super(context);
        delegate = inDelegate;
        setBackgroundColor(ContextCompat.getColor(context, R.color.maps_overlay_view_bg));

        setGravity(Gravity.CENTER);

        Typeface font = AppResources.getTypeface(getContext(), 36);

        DarkSkyTextView label = new DarkSkyTextView(context);
        // The dividers size their text in SP, which follows the user's font scale, while the three
        // mode labels use DIP, which does not. Under large system fonts the two can therefore
        // differ in size.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_LABEL_DP);
        label.setText("/");
        label.setFont(2);
        label.setTextColor(Color.argb(146, 0, 0, 0));

        DarkSkyTextView label2 = new DarkSkyTextView(context);
        label2.setText("/");
        label2.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_LABEL_DP);
        label2.setFont(2);
        label2.setTextColor(Color.argb(146, 0, 0, 0));

        precipLabel = new TextView(context);
        precipLabel.setGravity(Gravity.CENTER);
        precipLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_LABEL_DP);
        precipLabel.setTypeface(font);
        precipLabel.setText(getResources().getString(R.string.map_precip));
        precipLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(SelectViewMode.PrecipForecastMode);
            }
        });

        radarLabel = new TextView(context);
        radarLabel.setGravity(Gravity.CENTER);
        radarLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_LABEL_DP);
        radarLabel.setTypeface(font);
        radarLabel.setText(getResources().getString(R.string.map_radar));
        radarLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(SelectViewMode.RadarMode);
            }
        });

        temperatureLabel = new TextView(context);
        temperatureLabel.setGravity(Gravity.CENTER);
        temperatureLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_LABEL_DP);
        temperatureLabel.setTypeface(font);
        temperatureLabel.setText(getResources().getString(R.string.map_temperature));
        temperatureLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(SelectViewMode.TempMode);
            }
        });

        // Every label gets 5 dp above and below it, and the dividers also get 8 dp on each side,
        // all converted to pixels for the current display density.
        LinearLayout.LayoutParams precipLabelPadding = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int textHorzPad = DarkSkyUtil.dpToPx(getContext(), 5);  // in pixels
        precipLabelPadding.setMargins(0,textHorzPad,0, textHorzPad);
        LinearLayout.LayoutParams divider = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int dividerHPad = DarkSkyUtil.dpToPx(getContext(), 8);  // in pixels
        divider.setMargins(dividerHPad, textHorzPad, dividerHPad, textHorzPad);

        // Children are added in the order radar, divider, precip, divider, temperature. This sets
        // their order on screen, which differs from the enum order.
        addView(radarLabel, precipLabelPadding);
        addView(label, divider);
        addView(precipLabel, precipLabelPadding);
        addView(label2, divider);
        addView(temperatureLabel, precipLabelPadding);
    }
    
    public void setMode(SelectViewMode newMode) {setMode(newMode, true);}
    
    /**
     * The mode is stored before the switch, so getMode already returns the new value when the
     * delegate runs. The event is logged and the delegate fires even when newMode equals the
     * current mode. Passing false suppresses only the delegate call, not the analytics event.
     */
    public void setMode(SelectViewMode newMode, boolean delegateToListeners) {
        SelectViewMode oldMode = mode;
        mode = newMode;
        int gray = Color.parseColor("#316fff");
        switch (mode) {
            case PrecipForecastMode:
                radarLabel.setTextColor(gray);
                precipLabel.setTextColor(Color.BLACK);
                temperatureLabel.setTextColor(gray);
                Analytics.trackEvent("MapMode", "Precip");
                break;
            case RadarMode:
                radarLabel.setTextColor(Color.BLACK);
                precipLabel.setTextColor(gray);
                temperatureLabel.setTextColor(gray);
                Analytics.trackEvent("MapMode", "Radar");
                break;
            case TempMode:
                radarLabel.setTextColor(gray);
                precipLabel.setTextColor(gray);
                temperatureLabel.setTextColor(Color.BLACK);
                Analytics.trackEvent("MapMode", "Temp");
                break;
        }
        if(delegateToListeners)
            delegate.selectionDidChange(oldMode, newMode);
    }
    
    public SelectViewMode getMode() {
        return mode;
    }
}
