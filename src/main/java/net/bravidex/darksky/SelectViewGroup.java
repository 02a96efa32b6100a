/*
 * A two-label toggle reading "PRECIP / TEMPERATURE" that switches the map between precipitation
 * and temperature. A touch on either label calls setMode. setMode colours the chosen label blue
 * and the other black, and logs an analytics event on every call, even when nothing changes. The
 * delegate is told only when the mode actually changes, so the constructor's initial
 * setMode(PrecipMode) does not notify it.
 */
package net.bravidex.darksky;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SelectViewGroup extends LinearLayout
{
    public enum SelectViewMode
    {
        PrecipMode,
        TempMode
    };

    // Called when the mode changes
    public static interface SelectFeedback
    {
        public void selectionDidChange(SelectViewGroup sender);
    }

    SelectViewMode mode = SelectViewMode.PrecipMode;
    SelectFeedback delegate = null;

    TextView precipView,tempView;

    SelectViewGroup(Context context,SelectFeedback inDelegate)
    {
        super(context);
        delegate = inDelegate;

        setBackgroundColor(Color.argb(0x90,0xf6,0xf6,0xf6));

        int pad = (int)(5*MainActivity.density);

        Typeface font = AvenirText.AvenirNextCondensedMedium;

        precipView = new TextView(context);
        precipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        precipView.setTypeface(font);
        precipView.setText("PRECIP");
        // Every touch event on the label, not only a tap, calls setMode; returning true consumes
        // the event.
        precipView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                setMode(SelectViewMode.PrecipMode);
                return true;
            }
        });
        TextView slashView = new TextView(context);
        slashView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        slashView.setTypeface(font);
        slashView.setText(" / ");

        tempView = new TextView(context);
        tempView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        tempView.setTypeface(font);
        tempView.setText("TEMPERATURE");
        tempView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                setMode(SelectViewMode.TempMode);
                return true;
            }
        });

        // One set of layout params is shared by all three labels, giving each the same top and
        // bottom padding and the full height of the bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0,pad,0,pad);
        addView(precipView,params);
        addView(slashView,params);
        addView(tempView,params);
        setGravity(Gravity.CENTER);

        // Applies the starting colours. mode is already PrecipMode at this point, so the delegate
        // is not called.
        setMode(SelectViewMode.PrecipMode);
    }

    public void setMode(SelectViewMode newMode)
    {
        SelectViewMode oldMode = mode;
        mode = newMode;
        if (mode == SelectViewMode.PrecipMode)
        {
            precipView.setTextColor(Color.parseColor("#316fff"));
            tempView.setTextColor(Color.BLACK);
            Analytics.trackEvent("MapMode","Precip");
        } else {
            precipView.setTextColor(Color.BLACK);
            tempView.setTextColor(Color.parseColor("#316fff"));
            Analytics.trackEvent("MapMode","Temp");
        }

        // The delegate is called without a null check, so a delegate must be supplied whenever the
        // mode can change.
        if (oldMode != newMode)
            delegate.selectionDidChange(this);
    }

    public SelectViewMode getMode()
    {
        return mode;
    }
}
