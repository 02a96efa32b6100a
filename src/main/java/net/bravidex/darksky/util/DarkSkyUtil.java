/*
 * Static helpers shared across the app: clamping, a coordinate-change test, a radar-reflectivity
 * estimate from precipitation rate with a snow-to-water conversion, and calendar lookups in a
 * named time zone. Also dp-to-pixel conversion, line-break control for text, a check of the
 * device's location setting, and mapping of forecast icon names to drawables. The methods keep no
 * state.
 */
package net.bravidex.darksky.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import app.data.forecast.DataPoint;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.bravidex.darksky.R;

public class DarkSkyUtil {
    public static final String TAG = "DarkSkyUtil";

    public static int constrain(int c, int min, int max){
        if (c < min)
            return min;
        if (c > max)
            return max;

        return c;
    }

    public static double constrain(double c, double min, double max){
        if (c < min)
            return min;
        if (c > max)
            return max;

        return c;
    }

    public static boolean inRange(float val, float min, float max) {
        return val >= min && val <= max;
    }

    /**
     * A change counts only when latitude or longitude moves by strictly more than 0.0001 degrees.
     */
    public static boolean significantLocationChange(double lat, double lng, double newLat, double newLng) {
        // 'one in the ten thousands' digit changed
        double thresh = 1.0e-4;

        return (Math.abs(lat - newLat) > thresh || Math.abs(lng - newLng) > thresh);
    }

    /**
     * Snow is first scaled by 0.34 times the snow-to-water ratio, with 32 °F used when no
     * temperature is given. The rate then becomes mm/h and dBZ = 10·log10(200·R^1.6). Rain at 0.1
     * in/h is 2.54 mm/h, which gives about 29.5 dBZ. A rate of zero or less returns 0 instead of
     * the log of zero.
     */
    public static double inPerHourToEstimatedDBZ(double inPerHour, String type, double temperature_deg_F){
        double rateInPerHour = inPerHour;
        if (type.equals("snow")){
            double tempF = temperature_deg_F;
            if (Double.isNaN(tempF)) tempF = 32.0;
            double ratio = snowToWaterRatio(tempF);
            rateInPerHour *= 0.34 * ratio;
        }
        double mmPerHour = 25.4 * rateInPerHour;
        return (rateInPerHour <= 0.0) ? 0.0 : 10.0 * Math.log10(200.0 * Math.pow(mmPerHour, 1.6));
    }

    /** Intensity to plot: snow is scaled to its estimated fall rate as in inPerHourToEstimatedDBZ. */
    public static double graphPrecipIntensity(DataPoint dp, double temperature_deg_F) {
        // Same snow scaling and 32 °F fallback as inPerHourToEstimatedDBZ, but the null-tolerant
        // equals also accepts a missing precipType.
        return "snow".equals(dp.precipType) ? dp.precipIntensity * 0.34 * snowToWaterRatio(Double.isNaN(temperature_deg_F) ? 32.0 : temperature_deg_F) : dp.precipIntensity;
    }

    private static double snowToWaterRatio(double tempF){
        // A quadratic in °F capped only from above at 75; at 32 °F it gives about 10.7.
        double ratio =  41.59322713899 + (- 1.434964298010244 * tempF) + (0.014666443251269316 * tempF * tempF);
        if (ratio > 75.0) ratio = 75.0;
        return ratio;
    }

    public static Calendar getCalendar(Date date, String timezone){
        // TimeZone.getTimeZone turns an unrecognized ID into GMT rather than failing.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        c.setTime(date);
        return c;
    }

    public static int getDayOfWeek(Date date, String timezone){
        return getCalendar(date, timezone).get(Calendar.DAY_OF_WEEK);
    }

    public static String getDayOfWeekString(Date date, String timezone){
        String[] strDays = new String[] {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
        int day = getDayOfWeek(date, timezone);
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the index day - 1.
        return strDays[day - 1];
    }

    public static int getHourOfDay(Date date, String timezone){
        return getCalendar(date, timezone).get(Calendar.HOUR_OF_DAY);
    }

    public static int getCurrentHour(String timezone){
        return Calendar.getInstance(TimeZone.getTimeZone(timezone)).get(Calendar.HOUR_OF_DAY);
    }

    public static int dpToPx(float density, int dp) {
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: density 1.5
        // and 5 dp give 7.5 + 0.5, which is 8.
        return (int) (dp * density + 0.5f);
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Reads the density from the context's display metrics and rounds the same way as the
        // float overload.
        int px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics) + 0.5f);
        return px;
    }

    public static float getMax(float[] values){
        // Starts from values[0], so an empty array throws instead of returning a value.
        float max = values[0];
        for (int i = 1; i < values.length; ++i){
            if (values[i] > max){
                max = values[i];
            }
        }
        return max;
    }

    public static String deOrphan(String line) {
        StringBuilder sb = new StringBuilder(line);

        final int MAX_CHANGES = 2;
        for (int i = 0; i < MAX_CHANGES; i++) {
            final int pos = sb.lastIndexOf(" ");
            if (pos < 0) {
                break;
            }

            sb.setCharAt(pos, '\u00A0');
        }

        return sb.toString();
    }

    @SuppressWarnings("deprecation")
    public static boolean isLocationEnabled(Context context) {
        try {
            // From KitKat the device-wide location mode is read, and 0, also the default when
            // unset, means off. Older versions count location as on when any provider is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
                return locationMode != 0;
            } else {
                String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                return !TextUtils.isEmpty(locationProviders);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            DLog.e(TAG, "isLocationEnabled", e);

            return false;
        }
    }

    /**
     * Unknown names are logged and shown as fog; a null name makes the string switch throw.
     */
    public static int getIconResource(String iconStr){

        switch (iconStr){
            case "clear-day":
                return R.drawable.skyconclearday;
            case "clear-night":
                return R.drawable.skyconclearnight;
            case "partly-cloudy-day":
                return R.drawable.skyconpartlycloudyday;
            case "partly-cloudy-night":
                return R.drawable.skyconpartlycloudynight;
            case "cloudy":
                return R.drawable.skyconcloudy;
            case "rain":
                return R.drawable.skyconrain;
            case "snow":
                return R.drawable.skyconsnow;
            case "sleet":
                return R.drawable.skyconsleet;
            case "wind":
                return R.drawable.skyconwind;
            case "fog":
                return R.drawable.skyconfog;
            default:
                DLog.e(TAG, "unknown icon: " + iconStr);
                return R.drawable.skyconfog;
        }
    }

    /**
     * Uses the same names and fog fallback as getIconResource, but returns the white drawables.
     */
    public static int getWhiteIconResource(String iconStr){

        switch (iconStr){
            case "clear-day":
                return R.drawable.skyconcleardaywhite;
            case "clear-night":
                return R.drawable.skyconclearnightwhite;
            case "partly-cloudy-day":
                return R.drawable.skyconpartlycloudydaywhite;
            case "partly-cloudy-night":
                return R.drawable.skyconpartlycloudynightwhite;
            case "cloudy":
                return R.drawable.skyconcloudywhite;
            case "rain":
                return R.drawable.skyconrainwhite;
            case "snow":
                return R.drawable.skyconsnowwhite;
            case "sleet":
                return R.drawable.skyconsleetwhite;
            case "wind":
                return R.drawable.skyconwindwhite;
            case "fog":
                return R.drawable.skyconfogwhite;
            default:
                DLog.e(TAG, "unknown icon: " + iconStr);
                return R.drawable.skyconfogwhite;
        }
    }

}
