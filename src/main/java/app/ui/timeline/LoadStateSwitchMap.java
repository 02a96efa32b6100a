/*
 * Declares an empty, package-private final class with no members.
 */
package app.ui.timeline;

final class LoadStateSwitchMap {
}
