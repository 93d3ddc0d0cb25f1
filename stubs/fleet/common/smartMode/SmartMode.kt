// Stand-in for fleet.common.smartMode: smart mode, switched by a local setting.
package fleet.common.smartMode

import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingsInLocation

enum class SmartModeState { OFF, ON }

val smartModeEnabled: SettingsKey<Boolean> = SettingsKey("smartMode", false)

fun smartModeState(): SmartModeState =
  if (querySettingsInLocation(SettingsFileLocation.Local, smartModeEnabled)) SmartModeState.ON else SmartModeState.OFF
