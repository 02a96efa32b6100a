/*
 * A text view that picks its typeface from an integer type code, resolved by
 * AppResources.getTypeface. At inflation the code comes from the first styleable attribute, or is
 * 3 by default. setFont changes it later, as CurrentConditionsHeaderView does with codes 4 and 3.
 */
package net.bravidex.darksky.ui;

import app.util.AppResources;

import app.base.StyleableAttrs;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class DarkSkyTextView extends AppCompatTextView {
    public DarkSkyTextView(Context context) {
        super(context);
        applyTypefaceFromAttrs(context, null);
    }

    public DarkSkyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypefaceFromAttrs(context, attrs);
    }

    public DarkSkyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypefaceFromAttrs(context, attrs);
    }

    public final void applyTypefaceFromAttrs(Context context, AttributeSet attrs) {
        int type = 3;
        if (attrs != null) {
            Theme theme = context.getTheme();
            // Index 0 of the DarkSkyTextView styleable set holds the type code. The finally block
            // always recycles the array.
            final TypedArray typedArray = theme.obtainStyledAttributes(attrs, StyleableAttrs.DarkSkyTextView, 0, 0);
            try {
                type = typedArray.getInt(0, 3);
            } finally {
                typedArray.recycle();
            }
        }

        setTypeface(AppResources.getTypeface(context, type));
    }

    public void setFont(int type) {
        // Uses the same type codes as the attributes, resolved against the view's own context.
        setTypeface(AppResources.getTypeface(getContext(), type));
    }
}
