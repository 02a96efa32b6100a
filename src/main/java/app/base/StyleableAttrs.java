/*
 * Exposes the styleable attribute arrays of the app's custom views, so view code can read each
 * view type's attributes by index through one shared reference.
 */
package app.base;

import net.bravidex.darksky.R;

/**
 * Styleable attribute sets of the app's custom views; callers read them by index.
 */
public final class StyleableAttrs {
    public static final int[] DarkSkyButton = R.styleable.DarkSkyButton;
    public static final int[] DarkSkyTextView = R.styleable.DarkSkyTextView;
    public static final int[] DarkSkySwitchCompat = R.styleable.DarkSkySwitchCompat;
    public static final int[] NotificationCard = R.styleable.NotificationCard;
    public static final int[] ReportWeatherCard = R.styleable.ReportWeatherCard;
}
