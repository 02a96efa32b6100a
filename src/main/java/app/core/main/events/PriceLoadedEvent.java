package app.core.main.events;

/**
 * Posted once the subscription price is known (DarkSkyApp.priceString).
 */
public class PriceLoadedEvent {
}
