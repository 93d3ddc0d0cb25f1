/*
 * Database change that removes the theme whose id matches the given theme's id, through the change
 * scope.
 */
package fleet.frontend.theme

import com.jetbrains.rhizomedb.ChangeScope
import fleet.themes.FleetTheme

internal class RemoveThemeChange(private val theme: FleetTheme) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    change.removeTheme(theme.id)
  }
}
