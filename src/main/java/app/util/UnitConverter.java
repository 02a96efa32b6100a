package app.util;

public class UnitConverter {
    /**
     * These are the unit-system codes that the getters below accept. Any other code falls back to
     * the metric units.
     */
    public static final String[] UNIT_SYSTEMS = new String[] { "us", "uk2", "ca", "si", "uk", "auto" };
    public static String currentSystem = "auto";
    public static boolean usePreciseUnits = false;

    public static String getPrecipRateUnit(String str) {
        // The hashCode check is a fast pre-test, and equals confirms the match. Only "us" gets
        // imperial units. A null str throws.
        return (str.hashCode() == 3742 && str.equals("us")) ? "in/hr" : "cm/hr";
    }

    public static String getPrecipUnit(String str) {
        return (str.hashCode() == 3742 && str.equals("us")) ? "inches" : "cm";
    }

    /**
     * This switches on the string's hash and then confirms with equals. "us", "uk2" and "uk" give
     * mph, "ca" gives kph, and everything else gives m/s.
     */
    public static String getWindUnit(String str) {
        int hashCode = str.hashCode();
        int i;
        if (hashCode != 3166) {
            if (hashCode != 3734) {
                if (hashCode != 3742) {
                    if (hashCode == 115804 && str.equals("uk2")) {
                        i = 1;
                    } else {
                        i = -1;
                    }
                } else {
                    if (str.equals("us")) {
                        i = 0;
                    } else {
                        i = -1;
                    }
                }
            } else {
                if (str.equals("uk")) {
                    i = 2;
                } else {
                    i = -1;
                }
            }
        } else {
            if (str.equals("ca")) {
                i = 3;
            } else {
                i = -1;
            }
        }
        if (i == 0 || i == 1 || i == 2) {
            return "mph";
        }
        if (i != 3) {
            return "m/s";
        }
        return "kph";
    }

    /**
     * This follows the same mapping as getWindUnit but with different spellings: "mps" and "kmph".
     */
    public static String getSpeedUnit(String str) {
        int hashCode = str.hashCode();
        int i;
        if (hashCode != 3166) {
            if (hashCode != 3734) {
                if (hashCode != 3742) {
                    if (hashCode == 115804 && str.equals("uk2")) {
                        i = 1;
                    } else {
                        i = -1;
                    }
                } else {
                    if (str.equals("us")) {
                        i = 0;
                    } else {
                        i = -1;
                    }
                }
            } else {
                if (str.equals("uk")) {
                    i = 2;
                } else {
                    i = -1;
                }
            }
        } else {
            if (str.equals("ca")) {
                i = 3;
            } else {
                i = -1;
            }
        }
        if (i == 0 || i == 1 || i == 2) {
            return "mph";
        }
        if (i != 3) {
            return "mps";
        }
        return "kmph";
    }

    /**
     * Only "us" and "uk2" use miles. "uk" uses km here even though its wind unit is mph.
     */
    public static String getDistanceUnit(String str) {
        int hashCode = str.hashCode();
        int i;
        if (hashCode != 3742) {
            if (hashCode == 115804 && str.equals("uk2")) {
                i = 1;
            } else {
                i = -1;
            }
        } else {
            if (str.equals("us")) {
                i = 0;
            } else {
                i = -1;
            }
        }
        if (i == 0 || i == 1) {
            return "miles";
        }
        return "km";
    }

    public static String getTemperatureUnit(String str) {
        return (str.hashCode() == 3742 && str.equals("us")) ? "F" : "C";
    }

    public static String getPressureUnit(String str) {
        // "si" gives "hPa". All other systems give "mb".
        return (str.hashCode() == 3670 && str.equals("si")) ? "hPa" : "mb";
    }

    /**
     * Both systems are mapped through getWindUnit, so only mph, kph and m/s occur. 1.609344 is km
     * per mile, and ×1000/3600 turns km/h into m/s. For example, 10 mph gives 16.09 kph or 4.47
     * m/s.
     */
    public static double convertSpeed(double d, String str, String str2) {
        String speedUnit = getWindUnit(str);
        String speedUnit2 = getWindUnit(str2);
        if (speedUnit2.equals(speedUnit)) {
            return d;
        }
        if ("mph".equals(speedUnit)) {
            if ("kph".equals(speedUnit2)) {
                return d * 1.6093439999999999d;
            }
            return ((d * 1.6093439999999999d) * 1000.0d) / 3600.0d;
        } else if ("kph".equals(speedUnit)) {
            if ("mph".equals(speedUnit2)) {
                return d / 1.6093439999999999d;
            }
            return (d * 1000.0d) / 3600.0d;
        } else if ("mph".equals(speedUnit2)) {
            return ((d / 1000.0d) * 3600.0d) / 1.6093439999999999d;
        } else {
            return (d / 1000.0d) * 3600.0d;
        }
    }

    /**
     * This converts between cm/hr and in/hr. For example, 2.54 cm gives 1 inch.
     */
    public static double convertPrecipRate(double d, String str, String str2) {
        String precipUnit = getPrecipUnit(str);
        if (getPrecipUnit(str2).equals(precipUnit)) {
            return d;
        }
        if ("cm".equals(precipUnit)) {
            return (d * 10.0d) / 25.4d;
        }
        return inchesToCm(d);
    }

    /**
     * The value is treated as inches and passed through unchanged for "us"; every other system
     * converts it to cm.
     */
    public static double convertDistance(String str, double d) {
        if (getPrecipUnit(str).equals("inches")) {
            return d;
        }
        return inchesToCm(d);
    }

    public static double celsiusToFahrenheit(double d) {
        return ((d * 9.0d) / 5.0d) + 32.0d;
    }

    public static double inchesToCm(double d) {
        return (d * 25.4d) / 10.0d;
    }

    public static double mmToCm(double d) {
        return d / 10.0d;
    }
}
