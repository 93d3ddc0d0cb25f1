/*
 * Wraps a function that maps a value of T to a Navigation.
 */
package fleet.frontend.navigation

internal data class NavigationSupport<T>(val f: (T) -> Navigation)
