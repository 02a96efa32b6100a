/*
 * Describes one threshold rule of a custom alert and converts it between unit systems for display.
 * The threshold is kept in the system named by unit, and formatValue and convertedThreshold pass
 * it through convertUnits into UnitConverter.currentSystem before use. The string fields hold
 * values from METRICS, TIMES_OF_DAY and COMPARISONS. The indexOf methods map them to array
 * positions, and setComparison maps a position back. Defaults and minimums depend on both metric
 * and comparison, so pressure switches between absolute values and deltas, and parceling writes
 * and reads all seven fields in one fixed order.
 */
package app.forecast.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import app.util.UnitConverter;
import net.bravidex.darksky.R;

/**
 * One user-defined threshold rule of a custom alert; metric, timeOfDay and comparison hold strings
 * from the arrays below.
 */
public class NotificationRule implements Parcelable {
    /**
     * The order matches the positions indexOfMetric returns, so index 10 is "pressure".
     */
    public static final String[] METRICS = {
            "temperature", "apparentTemperature", "precipProbability", "snowfall",
            "windSpeed", "windGust", "uvIndex", "humidity",
            "dewPoint", "cloudCover", "pressure"
    };
    public static final String[] TIMES_OF_DAY = {"any", "day", "night"};
    /**
     * Index 2, "changes_by", makes pressure use a delta (minimum 0, default 5) instead of an
     * absolute value.
     */
    public static final String[] COMPARISONS = {"above", "below", "changes_by"};

    public Long id;
    public Long parentId;
    public String metric;
    public String timeOfDay;
    public String comparison;
    /**
     * For percentage metrics this is a fraction, so 80% is stored as 0.8. Other metrics keep the
     * entered number.
     */
    public Double threshold;
    /**
     * Names the unit system the threshold was entered in. convertUnits treats it as the origin,
     * and null skips conversion.
     */
    public String unit;

    public NotificationRule(Long id, Long parentId, String metric, String timeOfDay, String comparison, Double threshold, String unit) {
        this.id = id;
        this.parentId = parentId;
        this.metric = metric;
        this.timeOfDay = timeOfDay;
        this.comparison = comparison;
        this.threshold = threshold;
        this.unit = unit;
    }

    /**
     * Percentage metrics divide by 100, so 75 for humidity becomes 0.75 while 75 for temperature
     * stays 75.0. The unit is stored unchanged either way, and a null value throws on unboxing.
     */
    public void setThreshold(Integer value, String unit) {
        if (isPercentage()) {
            this.threshold = value / 100D;
            this.unit = unit;
        } else {
            this.threshold = (double) value;
            this.unit = unit;
        }
    }

    public String formatValue() {
        return formatValue(metric, convertUnits(metric, threshold, unit, UnitConverter.currentSystem));
    }

    /**
     * Unknown metrics return defaultValue. A null metric throws, because switching on a null
     * String does.
     */
    public int indexOfMetric(int defaultValue) {
        switch (metric) {
            case "temperature": return 0;
            case "apparentTemperature": return 1;
            case "precipProbability": return 2;
            case "snowfall": return 3;
            case "windSpeed": return 4;
            case "windGust": return 5;
            case "uvIndex": return 6;
            case "humidity": return 7;
            case "dewPoint": return 8;
            case "cloudCover": return 9;
            case "pressure": return 10;
        }
        return defaultValue;
    }

    /**
     * Temperatures floor at -40 and absolute pressure at 870. A pressure change, or any other
     * metric, floors at 0.
     */
    public int getMinThreshold() {
        switch (metric) {
            case "temperature":
            case "apparentTemperature":
            case "dewPoint":
                return -40;
            case "pressure":
                return COMPARISONS[2].equals(comparison) ? 0 : 870;
        }
        return 0;
    }

    /**
     * Gives the raw number in the current system, without the rounding, unit text or percentage
     * scaling that formatValue adds.
     */
    public Double convertedThreshold() {
        return convertUnits(metric, threshold, unit, UnitConverter.currentSystem);
    }

    /**
     * index must be 0 to 2; anything else throws ArrayIndexOutOfBoundsException.
     */
    public void setComparison(int index) {
        comparison = COMPARISONS[index];
    }

    public int indexOfComparison(int defaultValue) {
        // Calling equals on the constant keeps a null comparison from throwing, so it falls
        // through to defaultValue.
        if (COMPARISONS[0].equals(comparison)) {
            return 0;
        } else if (COMPARISONS[1].equals(comparison)) {
            return 1;
        } else if (COMPARISONS[2].equals(comparison)) {
            return 2;
        }
        return defaultValue;
    }

    public int indexOfTimeOfDay(int defaultValue) {
        // Same null-tolerant lookup as indexOfComparison, applied to TIMES_OF_DAY.
        if (TIMES_OF_DAY[0].equals(timeOfDay)) {
            return 0;
        } else if (TIMES_OF_DAY[1].equals(timeOfDay)) {
            return 1;
        } else if (TIMES_OF_DAY[2].equals(timeOfDay)) {
            return 2;
        }
        return defaultValue;
    }

    /**
     * These three metrics store fractions and display as whole percentages.
     */
    public boolean isPercentage() {
        switch (metric) {
            case "precipProbability":
            case "humidity":
            case "cloudCover":
                return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain rule.
        if (o == null || getClass() != o.getClass()) return false;

        NotificationRule rule = (NotificationRule) o;

        // Double.compare unboxes both thresholds, so a null threshold throws here. id and
        // parentId are not compared.
        if (Double.compare(rule.threshold, threshold) != 0) {
            return false;
        }
        if (metric != null ? !metric.equals(rule.metric) : rule.metric != null) {
            return false;
        }
        if (timeOfDay != null ? !timeOfDay.equals(rule.timeOfDay) : rule.timeOfDay != null) {
            return false;
        }
        if (comparison != null ? !comparison.equals(rule.comparison) : rule.comparison != null) {
            return false;
        }
        // Five fields take part: threshold, metric, timeOfDay, comparison and unit, the same set
        // hashCode uses.
        return unit != null ? unit.equals(rule.unit) : rule.unit == null;
    }

    /**
     * Folds the same five fields as equals with multiplier 31, so equal rules hash alike. A null
     * threshold throws when unboxed for doubleToLongBits.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = metric != null ? metric.hashCode() : 0;
        result = 31 * result + (timeOfDay != null ? timeOfDay.hashCode() : 0);
        result = 31 * result + (comparison != null ? comparison.hashCode() : 0);
        temp = Double.doubleToLongBits(threshold);
        // XOR of the high and low 32 bits folds the 64-bit pattern of the double into an int.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (unit != null ? unit.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * The order must match the Parcel constructor: id, parentId, metric, timeOfDay, comparison,
     * threshold, unit. writeValue carries null ids and a null threshold.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(parentId);
        dest.writeString(metric);
        dest.writeString(timeOfDay);
        dest.writeString(comparison);
        dest.writeValue(threshold);
        dest.writeString(unit);
    }

    /**
     * Suggests a starting threshold for the metric in the current system. For example, temperature
     * gives 50 when the system's temperature unit is "F" and 10 otherwise, and pressure gives 5
     * for a change and 1013 for an absolute value.
     */
    public int getDefaultThreshold() {
        switch (metric) {
            case "temperature":
            case "apparentTemperature":
            case "dewPoint":
                return "F".equals(UnitConverter.getTemperatureUnit(UnitConverter.currentSystem)) ? 50 : 10;
            case "uvIndex":
                return 5;
            case "pressure":
                return COMPARISONS[2].equals(comparison) ? 5 : 1013;
            case "humidity":
            case "cloudCover":
                return 80;
            case "snowfall":
                // These locals shadow the unit and threshold fields, so the rule itself is not
                // changed.
                String unit = UnitConverter.getPrecipUnit(UnitConverter.currentSystem);
                double threshold = 4;
                if (!unit.equals("inches")) {
                    // Four inches is converted when the precipitation unit is not "inches". The
                    // int cast then truncates, so a result of 10.16 would become 10.
                    threshold = UnitConverter.inchesToCm(threshold);
                }
                return (int)threshold;
            case "windSpeed":
            case "windGust":
                return 20;
            case "precipProbability":
                return 50;
        }
        // Unlisted metrics fall back to 5.
        return 5;
    }


    /**
     * Copies every field, including id and parentId, which equals ignores.
     */
    public NotificationRule(NotificationRule alertRule) {
        this.id = alertRule.id;
        this.parentId = alertRule.parentId;
        this.metric = alertRule.metric;
        this.timeOfDay = alertRule.timeOfDay;
        this.comparison = alertRule.comparison;
        this.threshold = alertRule.threshold;
        this.unit = alertRule.unit;
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    private NotificationRule(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.parentId = (Long) in.readValue(Long.class.getClassLoader());
        this.metric = in.readString();
        this.timeOfDay = in.readString();
        this.comparison = in.readString();
        this.threshold = (Double) in.readValue(Double.class.getClassLoader());
        this.unit = in.readString();
    }

    public static final Parcelable.Creator<NotificationRule> CREATOR = new Parcelable.Creator<NotificationRule>() {
        @Override
        public NotificationRule createFromParcel(Parcel source) {
            return new NotificationRule(source);
        }

        @Override
        public NotificationRule[] newArray(int size) {
            return new NotificationRule[size];
        }
    };

    /**
     * Rounds the value and appends the current system's unit. Percentages are scaled first, so
     * 0.755 gives Math.round(75.5) = 76 and "76%". Snowfall picks its unit from whether
     * currentSystem is "us", and uses "inch" only for a rounded value of exactly 1, so 1.2 gives
     * "1 inch" and 2.6 gives "3 inches". A null value throws when unboxed for rounding.
     */
    public static String formatValue(String metric, Double value) {
        switch (metric) {
            case "temperature":
            case "apparentTemperature":
            case "dewPoint": {
                String unit = UnitConverter.getTemperatureUnit(UnitConverter.currentSystem);
                // Locale.US keeps ASCII digits whatever the device locale is.
                return String.format(Locale.US, "%d°%s", Math.round(value), unit);
            }
            case "cloudCover":
            case "precipProbability":
            case "humidity": {
                return String.format(Locale.US, "%d%%", Math.round(value * 100));
            }
            case "windSpeed":
            case "windGust": {
                String unit = UnitConverter.getWindUnit(UnitConverter.currentSystem);
                return String.format(Locale.US, "%d %s", Math.round(value), unit);
            }
            case "pressure": {
                String unit = UnitConverter.getPressureUnit(UnitConverter.currentSystem);
                return String.format(Locale.US, "%d %s", Math.round(value), unit);
            }
            case "snowfall": {
                int val = (int)Math.round(value);
                String unit = UnitConverter.currentSystem.equals("us") ? "inches" : "cm";
                if (val == 1 && unit.equals("inches")) {
                    unit = "inch";
                }
                return String.format(Locale.US, "%d %s", val, unit);
            }
            case "uvIndex":
            default: {
                return String.format(Locale.US, "%d", Math.round(value));
            }
        }
    }

    /**
     * Unlisted metrics show their raw key instead of a localized label.
     */
    public String getLabel(Context context) {
        switch (metric) {
            case "temperature": return context.getString(R.string.custom_notification_temperature);
            case "apparentTemperature": return context.getString(R.string.custom_notification_apparent_temperature);
            case "dewPoint": return context.getString(R.string.custom_notification_dew_point);
            case "pressure": return context.getString(R.string.custom_notification_pressure);
            case "windSpeed": return context.getString(R.string.custom_notification_wind_speed);
            case "windGust": return context.getString(R.string.custom_notification_wind_gust);
            case "humidity" : return context.getString(R.string.custom_notification_humidity);
            case "cloudCover": return context.getString(R.string.custom_notification_cloud_cover);
            case "uvIndex": return context.getString(R.string.custom_notification_uv_index);
            case "snowfall": return context.getString(R.string.custom_notification_snowfall);
            case "precipProbability": return context.getString(R.string.custom_notification_precip_prob);
        }
        return metric;
    }

    /**
     * Accepts keys beyond METRICS, such as "govAlert", "nextHour" and "stickyNotificationFormat".
     * Anything unlisted gets the sun icon.
     */
    public static int getIconRes(String metric) {
        switch (metric) {
            case "temperature":
            case "apparentTemperature":
                return R.drawable.vd_thermometer;
            case "cloudCover":
                return R.drawable.vd_cloud_cover;
            case "pressure":
                return R.drawable.vd_pressure_custom_notification;
            case "windSpeed":
            case "windGust":
                return R.drawable.vd_wind_air;
            case "humidity" :
            case "precipProbability":
            case "nextHour":
            case "dewPoint":
                return R.drawable.vd_raindrop_solid;
            case "govAlert" : return R.drawable.vd_alert_threshold;
            case "snowfall": return R.drawable.vd_snowflake;
            case "uvIndex":
                return R.drawable.vd_sun;
            case "stickyNotificationFormat":
                return R.drawable.vd_notification_format;
        }
        return R.drawable.vd_sun;
    }

    /**
     * Returns value unchanged when origin is null or equals destination, and for any metric other
     * than the temperatures, wind and snowfall. Temperature compares the two systems' units, not
     * their names, so systems that share a unit pass through. From "F" it computes (value - 32) *
     * 5 / 9, so 50 gives 10.
     */
    public static Double convertUnits(String metric, Double value, String origin, String destination) {
        if (origin == null || origin.equals(destination)) {
            return value;
        }
        switch (metric) {
            case "temperature":
            case "apparentTemperature":
            case "dewPoint": {
                String originUnit = UnitConverter.getTemperatureUnit(origin);
                String targetUnit = UnitConverter.getTemperatureUnit(destination);
                if (!targetUnit.equals(originUnit)) {
                    if ("F".equals(originUnit)) {
                        return (value - 32) * 5 / 9;
                    } else {
                        // Any origin unit other than "F" is handed to celsiusToFahrenheit.
                        return UnitConverter.celsiusToFahrenheit(value);
                    }
                }
                return value;
            }
            case "windGust":
            case "windSpeed": {
                return UnitConverter.convertSpeed(value, origin, destination);
            }
            case "snowfall": {
                return UnitConverter.convertPrecipRate(value, origin, destination);
            }
        }
        return value;
    }

}
