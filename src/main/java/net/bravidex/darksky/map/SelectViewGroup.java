/*
 * A two-option PRECIP / TEMPERATURE toggle drawn as centred text with a slash between, on the
 * scrubber's translucent background. Touching a label calls setMode, which highlights the chosen
 * label in blue, logs an analytics event on every call, and notifies the delegate only when the
 * mode actually changes.
 */
package net.bravidex.darksky.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bravidex.darksky.DarkSky;
import net.bravidex.darksky.ui.DarkSkyTextView;
import net.bravidex.darksky.util.Analytics;

public class SelectViewGroup extends LinearLayout {

    public enum SelectViewMode {PrecipMode,TempMode};
    public interface SelectFeedback
    {
        void selectionDidChange(SelectViewGroup selector);
    }

    SelectViewMode mode = SelectViewMode.PrecipMode;
    /**
     * Must be non-null, since setMode calls it without a check whenever the mode changes.
     */
    SelectFeedback delegate = null;
    TextView precipView,tempView;

    public SelectViewGroup(Context context,SelectFeedback newDelegate) {
        super(context);
        delegate = newDelegate;

        LayoutParams lp;

        setBackgroundColor(Color.argb(0x90,0xf6,0xf6,0xf6));

        float density = DarkSky.density;
        int hMargin = (int)(5.f * density);
        Typeface darkskyTypeface = DarkSkyTextView.getTypeface(35);

        // Precip button
        precipView = new TextView(context);

        precipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScrubberViewGroup.TEXT_LABEL_DP);
        precipView.setTypeface(darkskyTypeface);
        precipView.setText("PRECIP");
        // Every touch event returns true and reselects the mode, so repeated events on the same
        // label log analytics each time but fire no delegate callback.
        precipView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setMode(SelectViewMode.PrecipMode);
                return true;
            }
        });

        // Separator
        TextView separatorView = new TextView(context);
        separatorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScrubberViewGroup.TEXT_LABEL_DP);
        separatorView.setTypeface(darkskyTypeface);
        separatorView.setText(" / ");

        // Temp button
        tempView = new TextView(context);

        tempView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScrubberViewGroup.TEXT_LABEL_DP);
        tempView.setTypeface(darkskyTypeface);
        tempView.setText("TEMPERATURE");
        tempView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setMode(SelectViewMode.TempMode);
                return true;
            }
        });

        // One params object is shared by all three labels, with 5 dp top and bottom margins in
        // pixels.
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
        lp.setMargins(0,hMargin,0,hMargin);
        addView(precipView, lp);
        addView(separatorView,lp);
        addView(tempView, lp);

        setGravity(Gravity.CENTER);
        // mode already starts as PrecipMode, so this call only sets the colours and logs an event;
        // the delegate is not called.
        setMode(SelectViewMode.PrecipMode);
    }

    public SelectViewMode getMode() { return mode; }

    public void setMode(SelectViewMode newMode)
    {
        // The previous mode is kept so the delegate fires only on a real change, while colours and
        // analytics run on every call.
        SelectViewMode oldMode = mode;
        mode = newMode;
        if (mode == SelectViewMode.PrecipMode)
        {
            precipView.setTextColor(Color.parseColor("#316fff"));
            tempView.setTextColor(Color.BLACK);
            Analytics.trackEvent("MapMode", "Precip");
        } else {
            precipView.setTextColor(Color.BLACK);
            tempView.setTextColor(Color.parseColor("#316fff"));
            Analytics.trackEvent("MapMode", "Temp");
        }
        if (oldMode != newMode)
            delegate.selectionDidChange(this);
    }
}
