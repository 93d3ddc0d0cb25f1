/*
 * Wraps a theme in a provider that returns that same instance on every call.
 */
package fleet.frontend.theme

import fleet.themes.FleetTheme

internal class ThemeProvider(private val theme: FleetTheme) : () -> FleetTheme {
  override fun invoke(): FleetTheme {
    return theme
  }
}
