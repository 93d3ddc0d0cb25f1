/*
 * Holds a custom render callback for a settings key, given the file location, search matcher and
 * dirty-state cell.
 */
package fleet.frontend.settings

import fleet.common.settings.SettingsFileLocation
import fleet.compose.theme.text.TextMatching
import noria.NoriaContext
import noria.StateCell

internal data class CustomSettingsKeyView(
  val render: NoriaContext.(
    settingsFileLocation: SettingsFileLocation,
    searchTermMatcher: TextMatching.Matcher,
    dirtyRef: StateCell<Any>,
  ) -> Unit,
)
