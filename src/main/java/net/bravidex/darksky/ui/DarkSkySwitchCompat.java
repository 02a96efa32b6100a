/*
 * A switch whose typeface, thumb tint colours and view-state saving are set once at construction.
 * Every constructor runs applyStyle. Defaults of font code 3, the theme accent colour and a
 * resource off colour may be replaced by styleable attributes. The thumb is then tinted with the
 * off colour when unchecked and the accent colour when checked.
 */
package net.bravidex.darksky.ui;

import app.base.StyleableAttrs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import app.util.AppResources;

import net.bravidex.darksky.R;

public class DarkSkySwitchCompat extends SwitchCompat {
    public DarkSkySwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyle(context, attrs, defStyleAttr);
    }

    public DarkSkySwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context, attrs, 0);
    }

    public DarkSkySwitchCompat(Context context) {
        super(context);
        applyStyle(context, null, 0);
    }

    public final void applyStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        int fontStyle = 3;
        // These defaults apply when attrs is null or when reading the attributes throws.
        int accentColor = AppResources.getThemedColor(context, R.attr.colorAccent);
        int offColor = ContextCompat.getColor(context, R.color.switch_unchecked_default);
        if (attrs != null) {
            try {
                final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.DarkSkySwitchCompat, defStyleAttr, 0);
                // Styleable indices: 1 is the font code, 0 the accent colour and 2 the off colour.
                fontStyle = a.getInt(1, 3);
                accentColor = a.getColor(0, accentColor);
                offColor = a.getColor(2, offColor);
                a.recycle();
            } catch (Exception ignore) {}
        }
        setTypeface(AppResources.getTypeface(context, fontStyle));
        // tint the thumb with the off and accent colors
        ColorStateList cs = new ColorStateList(new int[][] {
                new int[] {-android.R.attr.state_checked},
                new int[] {android.R.attr.state_checked}
        }, new int[] {offColor, accentColor});
        Drawable thumb = getThumbDrawable();
        // The thumb is wrapped with DrawableCompat before the tint list is applied.
        thumb = DrawableCompat.wrap(thumb);
        thumb.setTintList(cs);
        // don't save the view state
        setSaveEnabled(false);
    }
}
