/*
 * An image span drawing the vd_my_location drawable on the text baseline; the caller decides which
 * character it covers.
 */
package net.bravidex.darksky.ui;

import android.content.Context;
import android.text.style.ImageSpan;

import net.bravidex.darksky.R;

/** The current-location mark drawn in place of a title's first character. */
public class CurrentLocationImageSpan extends ImageSpan {
    public CurrentLocationImageSpan(Context context) {
        super(context, R.drawable.vd_my_location, ImageSpan.ALIGN_BASELINE);
    }
}
