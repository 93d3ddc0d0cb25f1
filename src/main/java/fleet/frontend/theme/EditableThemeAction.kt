/*
 * Configures the edit colour theme action: it adds a name alias, calls allowSupervisor and
 * requires the window. It then builds a presenter around a dynamic that holds that window
 * requirement.
 */
package fleet.frontend.theme

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.allowSupervisor
import noria.model.ActionBuilder
import noria.model.Presenter

internal object EditableThemeAction : (ActionBuilder) -> Presenter {
  override fun invoke(builder: ActionBuilder): Presenter {
    builder.nameAliases("Edit Colour Theme…")
    builder.allowSupervisor()
    // The requirement is only passed on here; it is resolved later, when the action is performed.
    val windowEntity = builder.required(FleetDataKeys.window)
    return builder.dynamic(dynamic = EditableThemeDynamic(windowEntity))
  }
}
