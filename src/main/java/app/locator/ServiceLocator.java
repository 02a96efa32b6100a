/*
 * Declares a single lookup that returns a Service for a given interface class.
 */
package app.locator;

public interface ServiceLocator {
  Service locate(Class<?> serviceInterface);
}
