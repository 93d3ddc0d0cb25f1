/*
 * Registers a theme under its own id, passing true and a provider that returns that same theme
 * instance.
 */
package fleet.frontend.theme

import fleet.kernel.plugins.ContributionScope
import fleet.themes.FleetTheme

internal class InstallThemeContribution(private val newTheme: FleetTheme) : (ContributionScope) -> Unit {
  override fun invoke(contribute: ContributionScope) {
    contribute.theme(newTheme.id, true, NewThemeProvider(newTheme = newTheme))
  }
}
