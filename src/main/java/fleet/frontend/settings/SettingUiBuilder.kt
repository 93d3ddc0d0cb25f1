package fleet.frontend.settings

import fleet.common.settings.SettingsFileLocation
import fleet.compose.theme.text.TextMatching
import noria.NoriaContext
import noria.StateCell

/**
 * Configures one setting's UI inside SettingBuilder.ui. The nullable properties may stay unset.
 */
@SettingsDsl
interface SettingUiBuilder {
  /**
   * If you want to display setting in Plugin Settings, add it to table of contents.
   */
  var priority: Int

  /**
   * Pick a place for your settings in TOC
   */
  var group: SettingsGroup

  /**
   * Measurement units for the number.
   */
  var units: SettingsUnits?

  /**
   * Use this name in table of contents.
   */
  var presentableName: String?

  /**
   * Define when the setting is enabled
   */
  var dependency: SettingsDependency<*>?

  /**
   * Labels for options.
   */
  fun optionsNames(optionNames: (SettingsFileLocation) -> Map<Any, String>)

  /**
   * Additional names that will not appear in the table of contents but can be used to find the settings.
   */
  fun aliases(vararg aliases: String)

  /**
   * The renderer receives the file location, the search-term matcher and a dirty-state cell. Its
   * signature matches CustomSettingsKeyView.render.
   */
  fun renderer(renderer: NoriaContext.(settingsFileLocation: SettingsFileLocation, searchTermMatcher: TextMatching.Matcher, dirtyRef: StateCell<Any>) -> Unit)

  /**
   * Optional UI element to be rendered at the end of the title row, "settings dirty reset indicator" column
   */
  fun suffixRender(renderer: NoriaContext.() -> Unit)
}
