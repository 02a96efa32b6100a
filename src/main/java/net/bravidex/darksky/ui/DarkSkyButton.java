/*
 * A button that sets its typeface from an integer type code. The code comes from the first
 * attribute of its styleable set, or is 4 when none is given, and AppResources.getTypeface
 * resolves it.
 */
package net.bravidex.darksky.ui;

import app.base.StyleableAttrs;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import app.util.AppResources;

public class DarkSkyButton extends AppCompatButton {
    public DarkSkyButton(Context context) {
        super(context);
        applyTypefaceFromAttrs(context, null);
    }

    public DarkSkyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypefaceFromAttrs(context, attrs);
    }

    public DarkSkyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypefaceFromAttrs(context, attrs);
    }

    public final void applyTypefaceFromAttrs(Context context, AttributeSet attrs) {
        int type = 4;
        if (attrs != null) {
            Theme theme = context.getTheme();
            // Index 0 of the DarkSkyButton styleable set holds the type code. The finally block
            // recycles the array even if reading throws.
            final TypedArray typedArray = theme.obtainStyledAttributes(attrs, StyleableAttrs.DarkSkyButton, 0, 0);
            try {
                type = typedArray.getInt(0, 4);
            } finally {
                typedArray.recycle();
            }
        }

        // When attrs is null, the default code 4 is used.
        setTypeface(AppResources.getTypeface(context, type));
    }
}
