/*
 * Declares the settings DSL marker and the empty types used with it.
 */
package fleet.frontend.settings

import kotlinx.serialization.Serializable

@DslMarker
annotation class SettingsDsl

@Serializable
class SettingsGroup

interface SettingsUnits

interface SettingsDependency<T>
