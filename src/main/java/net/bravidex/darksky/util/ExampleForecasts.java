/*
 * Reuses NextHourGraph.exampleData as the next-hour sample, so the two are always the same string.
 */
package net.bravidex.darksky.util;

import net.bravidex.darksky.ui.NextHourGraph;

/** Sample forecasts for the premium and welcome screens. */
public class ExampleForecasts {
    public static final String nextHourExampleJson = NextHourGraph.exampleData;
}
