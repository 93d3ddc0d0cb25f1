package fleet.frontend.navigation

import kotlinx.serialization.Serializable

/**
 * Set of locations to target plugins-specific views
 */
@Serializable
sealed class PluginsViewLocation {
  /**
   * A special location which has no view attached, but instead just "opens" the view.
   */
  @Serializable
  data object JustOpen : PluginsViewLocation()
}
