package app.map;

import com.mousebird.maply.Point2d;

import java.util.TimeZone;

/**
 * Source of a map center, time zone and enabled state.
 */
public interface LocationInfo {
    Point2d getCenter();
    TimeZone getTimeZone();
    boolean isEnabled();
}
