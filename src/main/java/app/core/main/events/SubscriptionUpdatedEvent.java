package app.core.main.events;

/**
 * Posted after the subscription state has been checked or changed.
 */
public class SubscriptionUpdatedEvent {
}
