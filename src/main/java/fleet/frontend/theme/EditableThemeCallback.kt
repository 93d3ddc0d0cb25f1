/*
 * Runs when the action is performed. It starts a saga on the perform scope's coroutine scope,
 * using the local filesystem's provider, and runs EditableThemeSaga inside that saga.
 */
package fleet.frontend.theme

import fleet.common.topology.Filesystem
import fleet.frontend.layout.WindowEntity
import fleet.kernel.saga
import noria.model.PerformScope
import noria.model.Requirement

internal class EditableThemeCallback(private val localFs: Filesystem,
                                     private val windowEntity: Requirement<WindowEntity>) : (PerformScope) -> Unit {
  override fun invoke(performScope: PerformScope) {
    performScope.coroutineScope.saga(localFs.provider) {
      // invoke is an extension on CoroutineScope, so run supplies the saga object while the saga
      // block supplies the scope receiver.
      EditableThemeSaga(localFs, performScope, windowEntity).run { invoke() }
    }
  }
}
