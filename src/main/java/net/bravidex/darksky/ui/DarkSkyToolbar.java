/*
 * Styles the toolbar so every TextView child gets one shared typeface and a fixed pixel text size,
 * and any navigation icon is tinted with the theme's text color. Styling runs after each
 * constructor and again after every title change, because the title TextView may only exist once a
 * title has been set.
 */
package net.bravidex.darksky.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.util.AppResources;

import net.bravidex.darksky.R;

public class DarkSkyToolbar extends Toolbar {

    public DarkSkyToolbar(Context context) {
        super(context);
        setTextTypeface(context);
    }

    public DarkSkyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextTypeface(context);
    }

    public DarkSkyToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextTypeface(context);
    }

    /**
     * Only children present right now are styled, so a TextView added later keeps its own look
     * until this runs again. The size is read as whole pixels and applied in pixel units, so no
     * further density scaling happens.
     */
    private void setTextTypeface(Context context) {
        final int childCount = getChildCount();
        if (childCount > 0) {
            Typeface forecastTypeface = AppResources.getTypeface(context, 4);
            for (int i=0; i<childCount; i++) {
                View child = getChildAt(i);
                if (child instanceof TextView) {
                    TextView textView = (TextView)child;
                    textView.setTypeface(forecastTypeface);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.toolbar_text_size));
                }
            }
        }
    }

    @Override
    public void setNavigationIcon(Drawable icon) {
        super.setNavigationIcon(icon);
        if (icon != null) {
            // mutate() gives this icon its own state, so the filter does not tint other drawables
            // loaded from the same resource. SRC_ATOP keeps the icon's shape and replaces its
            // color.
            icon.mutate().setColorFilter(
                    AppResources.getThemedColor(getContext(), android.R.attr.textColor),
                    PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Reapply the typeface to every TextView, including the one created for the title.
        setTextTypeface(getContext());
    }
}
