/*
 * Models a user-defined weather alert made of a daily time, a forecast parameter, a day, night or
 * any hour window, an above or below condition and a threshold. An alert is built either directly
 * or by parsing the colon-separated text that encode writes, and parsing converts the stored
 * threshold into the current Units.units. checkForecast scans up to 24 hourly values, or snowfall
 * accumulation ranges, and records the first and most extreme matching hours in shared fields.
 * notificationString reads those fields, and checkNotification calls it only after checkForecast
 * succeeds. description builds the alert's fixed summary text.
 */
package net.bravidex.darksky.data;

import android.content.Context;
import androidx.annotation.VisibleForTesting;

import java.util.Date;
import java.util.Locale;

import net.bravidex.darksky.R;
import net.bravidex.darksky.util.DarkSkyUtil;
import net.bravidex.darksky.Units;

/*
 * Object for storing notification created by the user
 */

public class CustomNotification {
    /**
     * Accepted parameter names; validateChoice turns any other parsed name into null.
     */
    public static final String [] PARAMETERS = { "temperature", "apparentTemperature",
            "precipProbability", "snowfall", "windSpeed", "uvIndex",
            "humidity"};
    public static final String [] TIME_RANGES = { "any", "day", "night" };
    public static final String [] CONDITIONS = { "above", "below" };

    /**
     * Set by the checks; checkForecast clears it first, and checkSnowfall relies on that reset.
     */
    private boolean match = false;
    /**
     * Index into forecast.hourlyData of the first matching hour; notificationString adds a
     * start-time prefix only when it is above 0.
     */
    private int startHour;
    /**
     * Index of the most extreme hour: the highest value for above, the lowest for below, or the
     * largest upper accumulation bound for snowfall.
     */
    private int extremeHour;
    @VisibleForTesting
    double extremeValue;
    @VisibleForTesting
    double extremeMin;
    public int hour;
    public int minute;
    double threshold;   // in notificationUnits
    /**
     * Threshold converted to Units.units; comparisons and displayed text use this value, while
     * encode writes the raw threshold.
     */
    private double thresholdInPreferredUnits;
    public String parameter;
    public String timeRange;
    public String condition;
    /**
     * Units the threshold was entered in, kept so that decoding after a units change can convert
     * it.
     */
    String notificationUnits;

    public CustomNotification(int hour, int minute, String parameter,
                              String timeRange, String condition, double threshold)
    {
        this.hour = hour;
        this.minute = minute;
        this.parameter = parameter;
        this.timeRange = timeRange;
        this.condition = condition;
        this.threshold = threshold;
        this.notificationUnits = Units.units;
        // The direct constructor treats the threshold as already being in the current units, so no
        // conversion is done.
        thresholdInPreferredUnits = threshold;
    }

    /**
     * Compares the raw threshold and the user choices only; notificationUnits and the match fields
     * play no part.
     */
    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof CustomNotification) {
            CustomNotification cnOther = (CustomNotification)other;
            if (hour == cnOther.hour &&
                    minute == cnOther.minute &&
                    threshold == cnOther.threshold &&
                    parameter.equals(cnOther.parameter) &&
                    timeRange.equals(cnOther.timeRange) &&
                    condition.equals(cnOther.condition))
            {
                equal = true;
            }
        }
        return equal;
    }

    /**
     * Parses the encode format, for example 0730:temperature:day:above:25.000000; parseInt gives
     * 730, so hour 7 and minute 30. Fewer than five fields or non-numeric parts throw.
     */
    public CustomNotification(String notificationString) {
        String [] fields = notificationString.split(":");
        // hhmm time
        int hhmm = Integer.parseInt(fields[0]);
        hour = hhmm / 100;
        minute = hhmm % 100;

        // An unrecognised parameter, range or condition becomes null.
        parameter = validateChoice(fields[1], PARAMETERS);
        timeRange = validateChoice(fields[2], TIME_RANGES);
        condition = validateChoice(fields[3], CONDITIONS);
        threshold = Double.parseDouble(fields[4]);
        // A missing or unrecognised sixth field falls back to the current Units.units.
        notificationUnits = fields.length > 5 ?
                validateChoice(fields[5], Units.validUnits, Units.units) : Units.units;
        // This must follow the assignments of parameter, threshold and notificationUnits, because
        // thresholdToUnits reads all three.
        this.thresholdInPreferredUnits = thresholdToUnits(Units.units);
    }

    private String validateChoice(String item, String [] choices) {
        return validateChoice(item, choices, null);
    }

    /**
     * Returns item when it equals one of the choices, otherwise defaultValue; a null item never
     * matches.
     */
    private String validateChoice(String item, String [] choices, String defaultValue) {
        for (String choice : choices) {
            if (choice.equals(item)) {
                return item;
            }
        }
        return defaultValue;
    }

    /**
     * Converts only temperatures, wind speed and snowfall. Probability, humidity and UV index pass
     * through unchanged, as does any threshold whose units are null or already match.
     */
    private double thresholdToUnits(String toUnits) {
        double tempToUnits = threshold;
        if (notificationUnits != null && !notificationUnits.equals(toUnits)) {
            switch (parameter) {
                case "temperature":
                case "apparentTemperature":
                    tempToUnits = Units.tempToUnits(threshold, notificationUnits, toUnits);
                    break;
                case "windSpeed":
                    tempToUnits = Units.windSpeedToUnits(threshold, notificationUnits, toUnits);
                    break;
                case "snowfall":
                    tempToUnits = Units.precipToUnits(threshold, notificationUnits, toUnits);
                    break;
            }
        }
        return tempToUnits;
    }

    /**
     * Locale.US keeps a decimal point that Double.parseDouble can read back, and hour and minute
     * are zero-padded, so 7:05 becomes 0705. A null notificationUnits is written as "null", which
     * decoding later replaces with the current units.
     */
    public String encode() {
        return String.format(Locale.US, "%02d%02d:%s:%s:%s:%f:%s",
            hour, minute, parameter, timeRange, condition, threshold, notificationUnits);
    }

    /**
     * Picks a resource from timeRange and condition, and snowfall always uses the exceed wording
     * whatever the condition. An unknown range uses the any strings, and the threshold is shown in
     * current units.
     */
    public String description(Context context) {
        boolean useExceed = "snowfall".equals(parameter);
        int resId;
        switch (timeRange) {
            case "day":
                if (useExceed) {
                    resId = R.string.custom_notification_day_exceed;
                }
                else if ("above".equals(condition)) {
                    resId = R.string.custom_notification_day_above;
                }
                else {
                    resId = R.string.custom_notification_day_below;
                }
                break;
            case "night":
                if (useExceed) {
                    resId = R.string.custom_notification_night_exceed;
                }
                else if ("above".equals(condition)) {
                    resId = R.string.custom_notification_night_above;
                }
                else {
                    resId = R.string.custom_notification_night_below;
                }
                break;
            case "any":
            default:
                if (useExceed) {
                    resId = R.string.custom_notification_exceed;
                }
                else if ("above".equals(condition)) {
                    resId = R.string.custom_notification_above;
                }
                else {
                    resId = R.string.custom_notification_below;
                }
                break;
        }

        return context.getString(
                resId,
                Units.timeString(hour, minute),
                parameterText(context),
                parameterValueString(parameter, thresholdInPreferredUnits));
    }

    /**
     * Returns null when no hour matches.
     */
    public String checkNotification(Context context, Forecast forecast) {
        return checkForecast(forecast) ? notificationString(context, forecast) : null;
    }

    @VisibleForTesting
    String notificationString(Context context, Forecast forecast) {
        boolean useSnow = "snowfall".equals(parameter);

        Date extremeHourDate = new Date(forecast.hourlyData[extremeHour].time);
        String extremeHourStr =
                Units.hourString(context,
                        DarkSkyUtil.getHourOfDay(extremeHourDate, forecast.timezone()),
                        false);

        String extremeValueStr;

        // Snowfall shows the accumulation range at the extreme hour rather than a single value.
        if (useSnow) {
            extremeValueStr = snowfallRangeString(extremeMin, extremeValue);
        }
        else {
            extremeValueStr = parameterValueString(parameter, extremeValue);
        }

        String parameterStr = parameterText(context);
        String parameterValueStr = parameterValueString(parameter, thresholdInPreferredUnits);
        String prependedStr = "";

        // For other parameters, 0 means the condition already holds in the first forecast hour, so
        // no start time is added. Snowfall matches start at 1 at the earliest.
        if (startHour > 0) {
            Date startDate = new Date(forecast.hourlyData[startHour].time);
            String startTime =
                    Units.hourString(
                            context, DarkSkyUtil.getHourOfDay(startDate, forecast.timezone()), false);
            prependedStr = context.getString(R.string.custom_notification_alert_prepend, startTime);
        }

        int resId;
        switch (timeRange) {
            case "day":
                if (useSnow) {
                    resId = R.string.custom_notification_alert_day_snowfall;
                }
                else if ("above".equals(condition)) {
                    resId = R.string.custom_notification_alert_day_above;
                }
                else {
                    resId = R.string.custom_notification_alert_day_below;
                }
                break;
            case "night":
                if (useSnow) {
                    resId = R.string.custom_notification_alert_night_snowfall;
                }
                else if ("above".equals(condition)) {
                    resId = R.string.custom_notification_alert_night_above;
                }
                else {
                    resId = R.string.custom_notification_alert_night_below;
                }
                break;
            case "any":
            default:
                if (useSnow) {
                    resId = R.string.custom_notification_alert_snowfall;
                }
                else if ("above".equals(condition)) {
                    resId = R.string.custom_notification_alert_above;
                }
                else {
                    resId = R.string.custom_notification_alert_below;
                }
                break;
        }
        String notificationStr = prependedStr + context.getString(resId,
                    parameterStr, parameterValueStr, extremeValueStr, extremeHourStr);
        // Upper-cases the first character of the combined text; an empty result would throw here.
        return Character.toUpperCase(notificationStr.charAt(0)) + notificationStr.substring(1);
    }

    public boolean checkForecast(Forecast forecast) {
        match = false;

        if (!parameter.equals("snowfall")) {
            boolean above = condition.equals("above");
            boolean night = timeRange.equals("night");
            boolean day = timeRange.equals("day");
            boolean inRange = false;
            // Examines only the first 24 hours, or fewer if the forecast is shorter.
            int numHours = Math.min(24, forecast.hourlyData.length);
            double [] values = forecast.getHourlyValues(parameter, numHours, false);
            Date sunrise = new Date(forecast.dailyData[0].sunriseTime);
            Date sunset = new Date(forecast.dailyData[0].sunsetTime);
            // Sunrise and sunset hours come from the first day only and are applied to every hour
            // checked.
            int sunriseHour = DarkSkyUtil.getHourOfDay(sunrise, forecast.timezone());
            int sunsetHour = DarkSkyUtil.getHourOfDay(sunset, forecast.timezone());

            for (int hour = 0; hour < numHours; hour++) {
                double value = values[hour];
                Date date = new Date(forecast.hourlyData[hour].time);
                int hourOfDay = DarkSkyUtil.getHourOfDay(date, forecast.timezone());

                // Day keeps hours after the sunrise hour up to and including the sunset hour, and
                // night keeps the rest. With sunrise at 6 and sunset at 19, day covers 7 to 19 and
                // night covers 20 to 6. The any range never skips an hour.
                if (day && (hourOfDay <= sunriseHour || hourOfDay > sunsetHour) ||
                        night && (hourOfDay > sunriseHour && hourOfDay <= sunsetHour)) {
                    // This hour lies outside the time range; once the range
                    // has been entered and left again, don't check any more hours
                    if (inRange) {
                        break;
                    }
                    continue;
                }

                inRange = true;
                // Comparisons are strict, so a value equal to the threshold does not match. The
                // first match fixes startHour, and later hours move extremeHour only when strictly
                // more extreme. With threshold 30 and values 31, 33, 33, start is 0, extreme is
                // hour 1, and the value is 33.
                if (above && value > thresholdInPreferredUnits) {
                    if (!match || value > extremeValue) {
                        // Track the hour with the most extreme value
                        if (!match) {
                            // Set the start hour to the beginning of the condition.
                            startHour = hour;
                            match = true;
                        }
                        extremeHour = hour;
                        extremeValue = value;
                    }
                }
                else if (!above && value < thresholdInPreferredUnits) {
                    if (!match || value < extremeValue) {
                        if (!match) {
                            startHour = hour;
                            match = true;
                        }
                        extremeHour = hour;
                        extremeValue = value;
                    }
                }
            }
            return match;
        }

        return checkSnowfall(forecast);
    }

    /**
     * Compares the upper bound [1] of the accumulation over the next 1 to numHours-1 hours against
     * the threshold, keeping [0] for display; timeRange and condition are ignored. After a match,
     * the scan stops once a later reading is above the threshold but more than 4 hours pass
     * without a new maximum. With a match at 3, hours 4 to 7 continue, and hour 8 (8-3=5) breaks.
     */
    private boolean checkSnowfall(Forecast forecast) {
        int numHours = Math.min(24, forecast.hourlyData.length);
        for (int hours = 1; hours < numHours; hours++) {
            double [] accumulation = forecast.snowAccumulationRange(hours);
            if (accumulation != null &&
                    accumulation[1] > thresholdInPreferredUnits) {
                if (!match) {
                    startHour = hours;
                    extremeHour = startHour;
                    extremeValue = accumulation[1];
                    extremeMin = accumulation[0];
                    match = true;
                }
                else if (accumulation[1] > extremeValue) {
                    extremeHour = hours;
                    extremeValue = accumulation[1];
                    extremeMin = accumulation[0];
                }
                else if (hours - extremeHour > 4) {
                    // The accumulation has not reached a new maximum for more
                    // than 4 hours, so give up
                    break;
                }
            }
        }
        return match;
    }

    /**
     * An unknown parameter falls back to its raw name.
     */
    private String parameterText(Context context) {
        switch (parameter) {
            case "temperature":
                return context.getString(R.string.custom_notification_temperature);
            case "apparentTemperature":
                return context.getString(R.string.custom_notification_apparent_temperature);
            case "precipProbability":
                return context.getString(R.string.custom_notification_precip_prob);
            case "humidity":
                return context.getString(R.string.custom_notification_humidity);
            case "snowfall":
                return context.getString(R.string.custom_notification_snowfall);
            case "windSpeed":
                return context.getString(R.string.custom_notification_wind_speed);
            case "uvIndex":
                return context.getString(R.string.custom_notification_uv_index);
            default:
                break;
        }
        return parameter;
    }

    /**
     * Formats with no decimals, and probability and humidity fractions become percent, so 0.45
     * gives 45%. UV index and unknown parameters get a bare number.
     */
    private static String parameterValueString(String parameter, double value) {
        switch (parameter) {
            case "temperature":
            case "apparentTemperature":
                return String.format(Locale.US,
                        "%.0f\u00b0%s", value, Units.tempUnits());
            case "precipProbability":
            case "humidity":
                return String.format(Locale.US, "%.0f%%", 100 * value);
            case "snowfall":
                return String.format(Locale.US, "%.0f %s", value, Units.precipUnits());
            case "windSpeed":
                return String.format(Locale.US, "%.0f %s", value, Units.windSpeedUnits());
            case "uvIndex":
            default:
                break;
        }

        return String.format(Locale.US, "%.0f", value);
    }

    /**
     * A minimum of 2 and a maximum of 5 give "2-5" followed by the snowfall units.
     */
    private static String snowfallRangeString(double minRange, double maxRange) {
        return String.format(Locale.US, "%.0f-", minRange) +
                parameterValueString("snowfall", maxRange);
    }
}
