/*
 * Forms the body of the performed action. It reads the selected theme id from the context's theme
 * state, looks that theme up and installs it as an editable theme on the local filesystem. It then
 * opens the resulting file in the window the action came from.
 */
package fleet.frontend.theme

import fleet.api.FileAddress
import fleet.common.topology.Filesystem
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.navigate
import kotlinx.coroutines.CoroutineScope
import noria.model.PerformScope
import noria.model.Requirement

internal class EditableThemeSaga(
  private val localFs: Filesystem,
  private val performScope: PerformScope,
  private val windowEntity: Requirement<WindowEntity>,
) {
  suspend fun CoroutineScope.invoke() {
    val selectedTheme = coroutineContext.themeState.theme.value.first
    val theme = findTheme(selectedTheme)
    // If no theme matches the id or installation yields no path, the saga ends without navigating.
    val path = theme?.installEditableTheme(localFs) ?: return
    val address = FileAddress(hostId = localFs.hostId, path = path)
    // The target window is resolved through the perform scope only at this point, just before
    // navigation.
    navigate(address, 0L, options = ShowOpts(
      targetWindow = performScope.getValue(windowEntity)
    ))
  }
}
