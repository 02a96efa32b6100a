/*
 * Formats a duration as a compact signed string: 90061001 ms becomes "+1d1h1m1s1m". Days, hours
 * and minutes appear only when non-zero, while seconds and the millisecond remainder always
 * appear, and the remainder is also suffixed with "m".
 */
package app.util;

public class DurationFormatter {
    public static String format(long millis) {
        if (millis == 0) {
            return "0";
        }
        var buffer = new StringBuilder();
        // Zero has already returned, so only negatives take this branch; the value is made
        // positive so every later division works on a magnitude.
        if (millis <= 0) {
            buffer.append("-");
            millis = -millis;
        } else {
            buffer.append("+");
        }
        var millis2 = (int) (millis % 1000L);
        long actualMillis = millis;
        int seconds = (int) Math.floor(actualMillis / 1000L);
    
        int days = 0;
        if (seconds >= 60 * 60 * 24) {
            days = seconds / (60 * 60 * 24);
            seconds -= days * (60 * 60 * 24);
        }
    
        int hours = 0;
        if (seconds >= 60 * 60) {
            hours = seconds / (60 * 60);
            seconds -= hours * (60 * 60);
        }
        
        int minutes = 0;
        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds -= minutes * 60;
        }
     
        // Units that came out zero are skipped, so 61000 ms gives "+1m1s0m".
        if (days > 0) {
            buffer.append(days).append("d");
        }
        if (hours > 0) {
            buffer.append(hours).append("h");
        }
        if (minutes > 0) {
            buffer.append(minutes).append("m");
        }
        buffer.append(seconds).append("s");
        buffer.append(millis2).append("m");
        return buffer.toString();
    }

    public static String formatNanos(long nanos) {
    // Whole milliseconds come from dividing nanos by 1000_000. Anything under one millisecond
    // returns "0".
    return format(nanos / 1000_000);
}
}
