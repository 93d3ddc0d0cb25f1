package fleet.frontend.settings

import fleet.frontend.fus.SettingsReporter

@SettingsDsl
interface SettingBuilder {
  /**
   * a way to report settings key name during frontend settings usage in FuS
   * */
  fun reporter(settingsReporter: SettingsReporter)

  /**
   * The block defaults to empty, so ui() may be called with no configuration.
   */
  fun ui(settingUiBuilder: SettingUiBuilder.() -> Unit = {})
}
