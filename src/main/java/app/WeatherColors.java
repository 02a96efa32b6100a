/*
 * Exposes the precipitation colour resource ids. Rain, sleet and snow each have a day colour and a
 * separate night colour.
 */
package app;

import net.bravidex.darksky.R;

/**
 * Colour ids of the precipitation types, by day and night.
 */
public final class WeatherColors {
    public static final int rain = R.color.rain, rain_night = R.color.rain_night;
    public static final int sleet = R.color.sleet, sleet_night = R.color.sleet_night;
    public static final int snow = R.color.snow, snow_night = R.color.snow_night;
}
