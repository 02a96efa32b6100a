package app.data;

/**
 * Posted when the unit system changes.
 */
public class UnitsChangedEvent {
}
