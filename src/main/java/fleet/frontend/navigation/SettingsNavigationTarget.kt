/*
 * Describes how a settings view should open: plainly, at a location, at a location with a setting
 * key, or at a location with a group.
 */
package fleet.frontend.navigation

import fleet.common.settings.SettingsLocation
import fleet.frontend.settings.SettingsGroup
import kotlinx.serialization.Serializable

/**
 * Being sealed, an exhaustive when must cover all four cases, and serialization records which case
 * was used.
 */
@Serializable
sealed interface SettingsNavigationTarget {

  @Serializable
  data object JustOpen : SettingsNavigationTarget

  @Serializable
  data class Location(
    val location: SettingsLocation
  ) : SettingsNavigationTarget

  @Serializable
  data class LocationAndSettingsKey(
    val key: String,
    val location: SettingsLocation
  ) : SettingsNavigationTarget

  @Serializable
  data class LocationAndGroup(
    val group: SettingsGroup,
    val location: SettingsLocation
  ) : SettingsNavigationTarget
}
