/*
 * Builds two parallel lookup tables indexed by each EndpointType's ordinal. In both tables
 * FORECAST maps to 1, MAP to 2 and MAP_MULTI to 3, so a switch can branch on small case numbers.
 */
package app.debug;

/**
 * Case numbers for the switches over {@link DebugModeFragment.EndpointType}.
 */
public final class ModeSwitchMap {
    /**
     * The table is sized from values(), so every constant has a slot. A constant not assigned
     * below keeps Java's default 0, and a switch reading that falls to its default branch.
     */
    public static final int[] FIRST_ENDPOINT_TYPE_CASES = new int[DebugModeFragment.EndpointType.values().length];
    public static final int[] SECOND_ENDPOINT_TYPE_CASES;

    static {
        FIRST_ENDPOINT_TYPE_CASES[DebugModeFragment.EndpointType.FORECAST.ordinal()] = 1;
        FIRST_ENDPOINT_TYPE_CASES[DebugModeFragment.EndpointType.MAP.ordinal()] = 2;
        FIRST_ENDPOINT_TYPE_CASES[DebugModeFragment.EndpointType.MAP_MULTI.ordinal()] = 3;
        SECOND_ENDPOINT_TYPE_CASES = new int[DebugModeFragment.EndpointType.values().length];
        SECOND_ENDPOINT_TYPE_CASES[DebugModeFragment.EndpointType.FORECAST.ordinal()] = 1;
        SECOND_ENDPOINT_TYPE_CASES[DebugModeFragment.EndpointType.MAP.ordinal()] = 2;
        SECOND_ENDPOINT_TYPE_CASES[DebugModeFragment.EndpointType.MAP_MULTI.ordinal()] = 3;
    }
}
