/*
 * Provider that returns the exact theme it was constructed with on every call.
 */
package fleet.frontend.theme

import fleet.themes.FleetTheme

internal class NewThemeProvider(private val newTheme: FleetTheme) : () -> FleetTheme {
  override fun invoke(): FleetTheme {
    return newTheme
  }
}
