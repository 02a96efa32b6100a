/*
 * Exposes the condition icon drawable ids. Clear and partly cloudy skies have separate day and
 * night variants, while cloudy, fog, wind, rain, sleet and snow each have a single icon.
 */
package app.core.common;

import net.bravidex.darksky.R;

/**
 * Drawable ids of the weather condition icons.
 */
public final class Drawables {
    public static final int vd_skycon_clear_day = R.drawable.vd_skycon_clear_day, vd_skycon_clear_night = R.drawable.vd_skycon_clear_night;
    public static final int vd_skycon_partlycloudy_day = R.drawable.vd_skycon_partlycloudy_day, vd_skycon_partlycloudy_night = R.drawable.vd_skycon_partlycloudy_night;
    public static final int vd_skycon_cloudy = R.drawable.vd_skycon_cloudy, vd_skycon_fog = R.drawable.vd_skycon_fog, vd_skycon_wind = R.drawable.vd_skycon_wind;
    public static final int vd_skycon_rain = R.drawable.vd_skycon_rain, vd_skycon_sleet = R.drawable.vd_skycon_sleet, vd_skycon_snow = R.drawable.vd_skycon_snow;
}
