package fleet.frontend.theme

import fleet.dock.api.ThemeId
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.settings.queryFrontendSettings
import kotlinx.coroutines.flow.FlowCollector

internal val themeSettingQuery: () -> String = { queryFrontendSettings(FleetFrontendSettingsKeys.theme) }

// Not saved again: the value already comes from the setting, perhaps edited by hand.
internal val themeSettingCollector = FlowCollector<String> { switchToTheme(ThemeId(it), saveOnDisk = false) }
