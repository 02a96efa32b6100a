package net.bravidex.darksky;

import com.mousebird.maply.Point2d;

// Interface for an activity to tell us where to point the globe
public interface MapActivityLocator {
    // Return the given location to display
    Point2d getDisplayLocation();

    // Desired altitude
    double getDisplayAltitude();
}
