/*
 * Holds one alert rule, made of a time of day, a forecast parameter, a day or night range, an
 * above or below condition and a threshold, and converts it to and from a colon-separated string.
 * checkForecast scans the next 24 hourly forecast values, or growing snow-accumulation ranges for
 * snowfall, and records in private fields where a match starts and where it peaks.
 * notificationString reads those fields, so it is only meaningful right after checkForecast
 * returns true, which is the order checkNotification uses. description and notificationString
 * share commonText for the wording of the rule.
 */
package net.bravidex.darksky;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/*
 * Notify me at time of day if parameter {time range} will {condition} threshold
 */
public class CustomNotification {

    /**
     * Number of hourly entries checkForecast scans, starting with entry 0.
     */
    public static final int HOURS = 24;
    /**
     * The choice arrays are indexed by spinner position when an alert is created and are used to
     * validate decoded strings.
     */
    public static final String PARAMETERS[] = {
            "temperature",
            "apparentTemperature",
            "precipProbability",
            "snowfall",
            "windSpeed",
            "uvIndex",
            "humidity"
    };
    public static final String TIME_RANGES[] = {"any", "day", "night"};
    public static final String CONDITIONS[] = {"above", "below"};

    public int hour;
    public int minute;
    public String parameter;
    public String timeRange;
    public String condition;
    /**
     * Percentage parameters hold fractions here (0.8 means 80%), and parameterValueString
     * multiplies by 100 for display.
     */
    double threshold;

    /**
     * Results of the last check: startHour is the first matching hour index, and extremeHour and
     * extremeValue mark the peak. extremeMin is the low end of the snow range. checkForecast
     * resets only match, so the other fields are meaningful only while match is true.
     */
    private boolean match = false;
    private int startHour, extremeHour;
    private double extremeValue, extremeMin;

    // Constructor for intialization from code
    CustomNotification(int hour, int minute, String parameter, String timeRange, String condition, double threshold) {
        this.hour = hour;
        this.minute = minute;
        this.parameter = parameter;
        this.timeRange = timeRange;
        this.condition = condition;
        this.threshold = threshold;
    }

    // Constructor for initialization from encoded string
    // hhmm:parameter:timerange:condition:threshold
    CustomNotification(String encodedString) {
        // Reverses encode: "0730:temperature:any:above:85.000000" parses 730, giving hour 7 and
        // minute 30.
        String fields[] = encodedString.split(":");

        int hhmm = Integer.parseInt(fields[0]);
        this.hour = hhmm / 100;
        this.minute = hhmm % 100;

        // A field not found in its choice array is stored as null.
        this.parameter = validateChoice(fields[1], PARAMETERS);
        this.timeRange = validateChoice(fields[2], TIME_RANGES);
        this.condition = validateChoice(fields[3], CONDITIONS);
        this.threshold = Double.parseDouble(fields[4]);
    }

    @Override
    public boolean equals(Object other) {
        CustomNotification cnOther = (CustomNotification) other;
        // Compares all six rule fields, the threshold by exact double equality.
        return (hour == cnOther.hour && minute == cnOther.minute
                && threshold == cnOther.threshold
                && parameter.equals(cnOther.parameter)
                && timeRange.equals(cnOther.timeRange)
                && condition.equals(cnOther.condition));
    }

    private String validateChoice(String item, String[] choices) {
        for (int i = 0; i < choices.length; i++)
            if (choices[i].equals(item))
                return item;
        return null;
    }

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public String encode() {
        // Hour 7, minute 30, temperature, any, above and 85 encode as
        // "0730:temperature:any:above:85.000000".
        return String.format(Locale.US, "%02d%02d:%s:%s:%s:%f", hour, minute, parameter, timeRange, condition, threshold);
    }

    public String description(Forecast forecast) {
        StringBuffer text = new StringBuffer();

        text.append("Notify me at ");
        // Produces text such as "Notify me at <time> if the daytime temperature will rise above
        // 85°."
        text.append(Units.timeString(hour, minute, false));
        text.append(" if ");
        text.append(commonText(forecast));
        text.append(".");

        return text.toString();
    }

    public String checkNotification(Forecast forecast) {
        return checkForecast(forecast) ? notificationString(forecast) : null;
    }

    public String notificationString(Forecast forecast) {
        StringBuffer text = new StringBuffer();

        // A match that starts at index 0 gets no "At <hour>" prefix.
        if (startHour > 0)
            text.append("At " + Units.hourString((int) forecast.hourlyData[startHour].getHour(), false) + " ");

        text.append(commonText(forecast));
        if (parameter.equals("snowfall")) {
            text.append(" with an accumulation of ");
            text.append(snowfallRangeString(forecast, extremeMin, extremeValue));
            text.append(" by ");
        } else {
            if (condition.equals("above"))
                text.append(" topping out at ");
            else
                text.append(" bottoming out at ");
            String extremeString = parameterValueString(forecast, parameter, extremeValue);
            text.append(extremeString);
            text.append(" around ");
        }
        // The peak's hour index is turned into a clock hour from that hourly data point.
        text.append(Units.hourString((int) forecast.hourlyData[extremeHour].getHour(), false));

        // Capitalizes the first character, which may come from "At" or from the lower-case wording
        // in commonText.
        text.setCharAt(0, Character.toUpperCase(text.charAt(0)));
        text.append(".");
        return text.toString();
    }

    private StringBuffer commonText(Forecast forecast) {
        StringBuffer text = new StringBuffer();

        // Any exception while building the wording is logged, and the text appended before it is
        // returned.
        try {
            if (timeRange.equals("day"))
                text.append("the daytime ");
            else if (timeRange.equals("night"))
                text.append("the nighttime ");
            text.append(parameterText() + " will ");
            // Snowfall and precipitation probability always read "exceed", whatever the condition
            // field holds.
            if (parameter.equals("snowfall") || parameter.equals("precipProbability")) {
                text.append("exceed ");
            } else {
                if (condition.equals("above"))
                    text.append("rise above ");
                else
                    text.append("fall below ");
            }

            text.append(parameterValueString(forecast, parameter, threshold));
        } catch (Exception e) {
            Log.e("Notifications", "commonText: " + e.toString());
        }

        return text;
    }

    public boolean checkForecast(Forecast forecast) {
        boolean inRange;
        double value;
        match = false;

        if (parameter.equals("snowfall"))
            return checkSnowfall(forecast);
        else {
            boolean above = condition.equals("above");
            boolean night = timeRange.equals("night");
            boolean day = timeRange.equals("day");

            inRange = false;
            // Hourly values for this parameter, indexed by the same positions as
            // forecast.hourlyData.
            double values[] = forecast.getHourlyValues(parameter, HOURS, false);
            // Sunrise and sunset come from the first daily entry and are reduced to hours of day
            // using the current data point's calendar.
            Date sunrise = new Date(forecast.dailyData[0].sunriseTime());
            Date sunset = new Date(forecast.dailyData[0].sunsetTime());
            int sunriseHour = forecast.current.getCalendar(sunrise).get(Calendar.HOUR_OF_DAY);
            int sunsetHour = forecast.current.getCalendar(sunset).get(Calendar.HOUR_OF_DAY);

            for (int h = 0; h < HOURS; h++) {
                value = values[h];

                Forecast.DataPoint dp = forecast.hourlyData[h];
                int hour = dp.getHour();

                // Daytime hours are those after the sunrise hour up to and including the sunset
                // hour; nighttime is every other hour.
                if ((day && (hour <= sunriseHour || hour > sunsetHour)) ||
                        (night && hour > sunriseHour && hour <= sunsetHour)) {
                    // Once an in-range hour has been seen, the first out-of-range hour ends the
                    // scan, so only the first contiguous window is checked.
                    if (inRange)
                        break;
                } else {
                    inRange = true;
                    // With threshold 80 and values 78, 82, 85, 81: startHour becomes 1, and the
                    // peak moves to index 2 with value 85.
                    if (above) {
                        if (value > threshold)
                            if (!match || (value > extremeValue)) {
                                if (!match) {
                                    startHour = h;
                                    match = true;
                                }
                                extremeHour = h;
                                extremeValue = value;
                            }
                    } else {
                        if (value < threshold)
                            if (!match || (value < extremeValue)) {
                                if (!match) {
                                    startHour = h;
                                    match = true;
                                }
                                extremeHour = h;
                                extremeValue = value;
                            }
                    }
                }
            }
        }
        return match;
    }

    // Snowfall is checked through the accumulation range over growing spans of hours
    private boolean checkSnowfall(Forecast forecast) {
        double accumulation[];
        for (int h = 1; h < HOURS; h++) {
            accumulation = forecast.snowAccumulationRange(h);
            if (accumulation != null)
                if (accumulation[1] > threshold)
                    if (!match) {
                        startHour = h;
                        extremeHour = startHour;
                        extremeValue = accumulation[1];
                        extremeMin = accumulation[0];
                        match = true;
                    } else if (accumulation[1] > extremeValue) {
                        extremeHour = h;
                        extremeValue = accumulation[1];
                        extremeMin = accumulation[0];
                    } else if (h - extremeHour > 4)
                        break;
        }
        return match;
    }

    private String parameterText() {
        String s;
        switch (parameter) {
            case "precipProbability":
                s = "precipitation probability";
                break;
            case "uvIndex":
                s = "UV index";
                break;
            case "apparentTemperature":
                s = "feels-like temperature";
                break;
            case "windSpeed":
                s = "wind speed";
                break;
            default:
                s = parameter;
        }
        return s;
    }

    /**
     * Degree sign for temperatures, percent for fractions, and the current units for wind and
     * snow; %.0f rounds, so 84.6 becomes "85°".
     */
    private static String parameterValueString(Forecast forecast, String parameterName, double value) {
        String s;
        switch (parameterName) {
            case "temperature":
            case "apparentTemperature":
                s = String.format("%.0f\u00B0", value);
                break;
            case "precipProbability":
            case "humidity":
                // Stored fractions are shown as percentages: 0.8 gives "80%".
                s = String.format("%.0f%%", value * 100);
                break;
            case "windSpeed":
                s = String.format("%.0f %s", value, Units.windSpeedUnits());
                break;
            case "snowfall":
                s = String.format("%.0f %s", value, Units.precipUnits());
                break;
            case "uvIndex":
            default:
                s = String.format("%.0f", value);
        }
        return s;
    }

    private static String snowfallRangeString(Forecast forecast, double min, double max) {
        // With a low of 2.3 and a high of 4.6 this gives "2-5 " followed by the precipitation
        // unit.
        return String.format("%.0f-", min) + parameterValueString(forecast, "snowfall", max);
    }

}
