/*
 * Registers the edit color theme action under its fleet action id, with EditableThemeAction
 * building its presenter.
 */
package fleet.frontend.theme

import noria.model.ActionRegistrar
import noria.model.FleetActionIds

internal object EditableThemeActions : (ActionRegistrar) -> Unit {

  override fun invoke(actions: ActionRegistrar) {
    // The name uses the Color spelling, and EditableThemeAction adds the Colour spelling as an
    // alias.
    actions.action(id = FleetActionIds.EditColorTheme.id, name = "Edit Color Theme…", EditableThemeAction)
  }
}
