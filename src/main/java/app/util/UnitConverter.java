/*
 * Maps a unit-system code such as "us", "uk2", "uk", "ca" or "si" to display labels for
 * precipitation, wind, distance, temperature and pressure, and converts speed, precipitation and
 * temperature values. Each getter needs an exact, case-sensitive match to pick a non-default unit,
 * and any other code, "auto" included, falls to the metric default. The converters resolve both
 * systems through the getters and return the value unchanged when both resolve to the same label.
 */
package app.util;

public class UnitConverter {
    public static final String[] UNIT_SYSTEMS = new String[] { "us", "uk2", "ca", "si", "uk", "auto" };
    public static String currentSystem = "auto";
    public static boolean use24HourClock = false;

    public static String getPrecipRateUnit(String units) {
        // The hashCode check is a fast pre-test, and equals confirms the match. Only "us" gets
        // imperial units. A null unit system throws.
        return (units.hashCode() == 3742 && units.equals("us")) ? "in/hr" : "cm/hr";
    }

    public static String getPrecipUnit(String units) {
        return (units.hashCode() == 3742 && units.equals("us")) ? "inches" : "cm";
    }

    public static String getWindUnit(String units) {
        int hashCode = units.hashCode();
        int i;
        if (hashCode != 3166) {
            if (hashCode != 3734) {
                if (hashCode != 3742) {
                    if (hashCode == 115804 && units.equals("uk2")) {
                        i = 1;
                    } else {
                        i = -1;
                    }
                } else {
                    if (units.equals("us")) {
                        i = 0;
                    } else {
                        i = -1;
                    }
                }
            } else {
                if (units.equals("uk")) {
                    i = 2;
                } else {
                    i = -1;
                }
            }
        } else {
            if (units.equals("ca")) {
                i = 3;
            } else {
                i = -1;
            }
        }
        // Case 0 is "us", 1 is "uk2", 2 is "uk" and 3 is "ca"; the first three use mph, "ca" uses
        // kph, and every other code, left at -1, uses m/s.
        if (i == 0 || i == 1 || i == 2) {
            return "mph";
        }
        if (i != 3) {
            return "m/s";
        }
        return "kph";
    }

    public static String getSpeedUnit(String units) {
        int hashCode = units.hashCode();
        int i;
        if (hashCode != 3166) {
            if (hashCode != 3734) {
                if (hashCode != 3742) {
                    if (hashCode == 115804 && units.equals("uk2")) {
                        i = 1;
                    } else {
                        i = -1;
                    }
                } else {
                    if (units.equals("us")) {
                        i = 0;
                    } else {
                        i = -1;
                    }
                }
            } else {
                if (units.equals("uk")) {
                    i = 2;
                } else {
                    i = -1;
                }
            }
        } else {
            if (units.equals("ca")) {
                i = 3;
            } else {
                i = -1;
            }
        }
        if (i == 0 || i == 1 || i == 2) {
            return "mph";
        }
        if (i != 3) {
            // Same mapping as getWindUnit but with the labels "mps" and "kmph", so results of the
            // two methods are not interchangeable.
            return "mps";
        }
        return "kmph";
    }

    public static String getDistanceUnit(String units) {
        int hashCode = units.hashCode();
        int i;
        if (hashCode != 3742) {
            if (hashCode == 115804 && units.equals("uk2")) {
                i = 1;
            } else {
                i = -1;
            }
        } else {
            if (units.equals("us")) {
                i = 0;
            } else {
                i = -1;
            }
        }
        // Only "us" and "uk2" measure distance in miles; "uk" stays in km here although
        // getWindUnit gives it mph.
        if (i == 0 || i == 1) {
            return "miles";
        }
        return "km";
    }

    public static String getTemperatureUnit(String units) {
        return (units.hashCode() == 3742 && units.equals("us")) ? "F" : "C";
    }

    public static String getPressureUnit(String units) {
        // Only "si" shows hectopascals; every other system, "us" included, shows millibars.
        return (units.hashCode() == 3670 && units.equals("si")) ? "hPa" : "mb";
    }

    public static double convertSpeed(double value, String fromUnits, String toUnits) {
        String fromSpeedUnit = getWindUnit(fromUnits);
        String toSpeedUnit = getWindUnit(toUnits);
        // Units come from getWindUnit, so speeds are taken as mph, kph or m/s; systems sharing a
        // label, such as "us" and "uk", skip conversion.
        if (toSpeedUnit.equals(fromSpeedUnit)) {
            return value;
        }
        if ("mph".equals(fromSpeedUnit)) {
            if ("kph".equals(toSpeedUnit)) {
                return value * 1.6093439999999999d;
            }
            // Metres per second from mph: 10 mph is 16.09 kph, and times 1000 over 3600 that gives
            // about 4.47 m/s.
            return ((value * 1.6093439999999999d) * 1000.0d) / 3600.0d;
        } else if ("kph".equals(fromSpeedUnit)) {
            if ("mph".equals(toSpeedUnit)) {
                return value / 1.6093439999999999d;
            }
            return (value * 1000.0d) / 3600.0d;
        } else if ("mph".equals(toSpeedUnit)) {
            // The source here is m/s: 10 m/s becomes 36 kph, then about 22.37 mph.
            return ((value / 1000.0d) * 3600.0d) / 1.6093439999999999d;
        } else {
            return (value / 1000.0d) * 3600.0d;
        }
    }

    public static double convertPrecipRate(double value, String fromUnits, String toUnits) {
        String precipUnit = getPrecipUnit(fromUnits);
        if (getPrecipUnit(toUnits).equals(precipUnit)) {
            return value;
        }
        // A cm source converts to inches by way of millimetres, so 2.54 cm becomes 25.4 / 25.4 = 1
        // inch.
        if ("cm".equals(precipUnit)) {
            return (value * 10.0d) / 25.4d;
        }
        return inchesToCm(value);
    }

    public static double convertDistance(String units, double value) {
        // The value is taken as inches: it is returned unchanged for "us" and converted to
        // centimetres for every other system.
        if (getPrecipUnit(units).equals("inches")) {
            return value;
        }
        return inchesToCm(value);
    }

    public static double celsiusToFahrenheit(double value) {
        // For example 20 C gives 20 * 9 / 5 + 32 = 68 F.
        return ((value * 9.0d) / 5.0d) + 32.0d;
    }

    public static double inchesToCm(double value) {
        // Multiplies by 25.4 for millimetres, then divides by 10 for centimetres, so 1 inch gives
        // 2.54.
        return (value * 25.4d) / 10.0d;
    }

    public static double mmToCm(double value) {
        return value / 10.0d;
    }
}
