/*
 * Supplies map code with the displayed point, its time zone and a next-hour precipitation flag.
 */
package net.bravidex.darksky.map;

import com.mousebird.maply.Point2d;

import java.util.TimeZone;

public interface MapActivityLocator {
    Point2d getDisplayLocation();
    TimeZone getDisplayTimeZone();
    boolean hasNextHourPrecip();
}
