/*
 * Fills in the action's presenter. When a local host exists, it registers EditableThemeCallback
 * with that host's filesystem; otherwise it returns early and registers no callback.
 */
package fleet.frontend.theme

import fleet.frontend.layout.WindowEntity
import fleet.frontend.localHost
import noria.model.PresenterScope
import noria.model.Requirement

internal class EditableThemeDynamic(private val windowEntity: Requirement<WindowEntity>) : (PresenterScope) -> Unit {
  override fun invoke(scope: PresenterScope) {
    val localFs = localHost()?.fs ?: return
    scope.callback(EditableThemeCallback(localFs, windowEntity = windowEntity))
  }
}
