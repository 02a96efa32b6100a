package net.bravidex.darksky;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import net.bravidex.darksky.data.Settings;

// utilities for handling units, conversions, etc.
public class Units
{
    // time, all in milliseconds
    public static final long SECOND = 1000;
    public static final long MINUTE = SECOND * 60;
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = HOUR * 24;

    // units
    public static String units = "auto";  // "us", "uk2", "ca", "si", "uk", or "auto"
    public static final String[] validUnits = {"us", "uk2", "ca", "si", "uk", "auto"};
    public static void setUnits(String newUnits) {
        // A null argument fails here with a NullPointerException before validation.
        String lcUnits = newUnits.toLowerCase();
        // Matching is case-insensitive because the lowercased form is checked, so "SI" is accepted
        // and stored as "si".
        if(!Arrays.asList(validUnits).contains(lcUnits))
            throw new RuntimeException("unknown units specification: " + newUnits);
        units = lcUnits;
        // Settings is written only when the value differs from what it already returns.
        if(!units.equals(Settings.getUnits()))
            Settings.setUnits(units);
    }

    // length conversions
    public static final double KM_PER_MILE = 1.6093439999999999;
    public static final double IN2MM = 25.4;
    public static double mi2km(double mi) { return mi * KM_PER_MILE; }
    public static double km2mi(double km) { return km / KM_PER_MILE; }
    public static double mm2in(double mm) { return mm / IN2MM; }
    public static double cm2in(double cm) { return mm2in(cm * 10.0); }
    public static double in2cm(double in) { return in2mm(in) / 10.0; }
    public static double in2mm(double in) { return in * IN2MM; }

    // generate direction string pointing toward a direction (given in degrees),
    // e.g., a wind blowing TO the west should return "west"
    public static String directionTo(double dir) {
        String dstring = "";
        if(dir>=0 && dir < 22.5) {
            dstring = "north";
        } else if(dir>=22.5 && dir < 67.5) {
            dstring = "northeast";
        } else if(dir>=67.5 && dir < 112.5) {
            dstring = "east";
        } else if(dir>=112.5 && dir < 157.5) {
            dstring = "southeast";
        } else if(dir>=157.5 && dir < 202.5) {
            dstring = "south";
        } else if(dir>=202.5 && dir < 247.5) {
            dstring = "southwest";
        } else if(dir>=247.5 && dir < 292.5) {
            dstring = "west";
        } else if(dir>=292.5 && dir < 337.5) {
            dstring = "northwest";
        } else if(dir>=337.5 && dir <= 360) {
            dstring = "north";
        }
        return dstring;
    }

    // conditions taking direction FROM something, for example, wind
    // should be called with 270 = a wind FROM the west and will return "east"
    public static String directionFrom(double dir) {
        // This turns the source bearing into the heading, so 270 becomes 90, which is "east".
        // Inputs below -180 leave a negative remainder and give "".
        return directionTo((180 + dir) % 360);
    }

    // conditions for compass arrows:
    // directionArrowFrom() returns the arrow direction pointing FROM given direction.
    // directionArrowTo() returns the arrow direction pointing TO  given direction.
    // returned arrow directions point to the corresponding direction

    public static String directionArrowFrom(double dir) {
        String dstring = "";

        if(dir >= 0 && dir < 22.5) {
            dstring = "\u2193"; // N
        } else if(dir>=22.5 && dir < 67.5) {
            dstring = "\u2199"; // NE
        } else if(dir>=67.5 && dir < 112.5) {
            dstring = "\u2190"; // E
        } else if(dir>=112.5 && dir < 157.5) {
            dstring = "\u2196"; // SE
        } else if(dir>=157.5 && dir < 202.5) {
            dstring = "\u2191"; // S
        } else if(dir>=202.5 && dir < 247.5) {
            dstring = "\u2197"; // SW
        } else if(dir>=247.5 && dir < 292.5) {
            dstring = "\u2192"; // W
        } else if(dir>=292.5 && dir < 337.5) {
            dstring = "\u2198"; // NW
        } else if(dir>=337.5 && dir <= 360) {
            dstring = "\u2193"; // N
        }
        return dstring;
    }

    public static String directionArrowTo(double dir) {
        return directionArrowFrom((180.0 + dir) % 360.0);
    }

    // printing a time value, accounting for 12/24 hour preference
    public static String timeString(int hr, int min, boolean is24hr) {
        String appendix;
        if(is24hr) {
            return String.format("%02d:%02d", hr, min);
        } else {
            if(hr >= 12) {
                appendix = "PM";
                if(hr>12) hr = hr - 12;
            } else {
                appendix = "AM";
                if(hr==0) hr = 12;
            }
            return String.format("%d:%02d %s", hr, min, appendix);
        }
    }

    public static String timeString(int hr, int min) { return timeString(hr, min, false); }

    public static String timeString(long time, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(time);
        return timeString(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
    }

    // compact drops the space before AM/PM
    public static String hourString(Context context, int hr, boolean compact) {
        String s = hourString(hr, DateFormat.is24HourFormat(context));
        return compact ? s.replace(" ", "") : s;
    }

    // print just hour
    public static String hourString(int hr, boolean is24hr) {
        String appendix;
        if(is24hr) {
            return String.format("%02dh", hr);
        } else {
            if(hr >= 12) {
                appendix = "PM";
                if(hr>12) hr = hr - 12;
            } else {
                appendix = "AM";
                if(hr==0) hr = 12;
            }
            return String.format("%d %s", hr, appendix);
        }
    }

    // strings for units of measurements
    public static String tempUnits() {
        // Every value other than "us", including "auto", falls back to Celsius. The other unit
        // helpers below also treat unrecognised values through their default branch.
        switch (units) {
            case "us": return "F";
            default: return "C";
        }
    }

    public static String precipUnits() {
        switch (units) {
            case "us": return "inches";
            default: return "cm";
        }
    }
    // speeds -> length per time
    public static String windSpeedUnits() {
        switch (units) {
            case "us":
            case "uk2":
            case "uk":
                return "mph";
            case "ca":
                return "kph";
            default:
                return "m/s";
        }
    }
    // for visibility and storm distances
    public static String distanceUnits() {
        switch (units) {
            case "us":
            case "uk2": return "miles";
            default: return "km";
        }
    }
    // for pressure
    public static String pressureUnits() {
        switch (units) {
            case "si": return "hPa";
            default: return "mb";
        }
    }

    // unit converters specific to the API data
    public static double fromDegreesF(double tempF) {
        return tempUnits().equals("F") ? tempF : f2c(tempF);
    }

    public static double f2c(double temp) {
        return (temp - 32.0) * 5.0 / 9.0;
    }
    public static double c2f(double degC) { return 32.0 + degC * 9.0 / 5.0; }

    /**
     * A temperature difference has no 32 degree offset, so a 9 F spread becomes 5 C.
     */
    public static double fromDeltaDegreesF(double dtempF) { return tempUnits().equals("F") ? dtempF : 5.0 * dtempF / 9.0; }
    /**
     * Inches are shown as centimetres outside "us", so 1 inch becomes 2.54 cm.
     */
    public static double fromInches(double inches) { return precipUnits().equals("inches") ? inches : in2cm(inches); }
    // conversions between unit systems ("us" is Fahrenheit, inches and mph)
    public static double tempToUnits(double t, String from, String to) {
        boolean f = from.equals("us");
        return f == to.equals("us") ? t : f ? f2c(t) : c2f(t);
    }
    public static double precipToUnits(double p, String from, String to) {
        boolean in = from.equals("us");
        return in == to.equals("us") ? p : in ? in2cm(p) : cm2in(p);
    }
    public static double windSpeedToUnits(double w, String from, String to) {
        return w * metersPerSecond(from) / metersPerSecond(to);
    }
    private static double metersPerSecond(String system) {
        switch (system) {
            case "us": case "uk2": case "uk": return KM_PER_MILE / 3.6;
            case "ca": return 1 / 3.6;
            default: return 1;
        }
    }
    public static double fromMiles(double miles) {
        return distanceUnits().equals("miles") ? miles : Units.mi2km(miles);
    }

    // density independent pixel -> pixel conversion
    public static float dpToPx(float dp) {
        return Resources.getSystem().getDisplayMetrics().density * dp;
    }

}
