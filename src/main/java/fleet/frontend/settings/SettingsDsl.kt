package fleet.frontend.settings

import kotlinx.serialization.Serializable

@DslMarker
annotation class SettingsDsl

@Serializable
data class SettingsGroup(val name: String)

interface SettingsUnits

interface SettingsDependency<T>
