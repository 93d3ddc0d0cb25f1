/*
 * Serializable snapshot of a tab group for layout recovery, holding its tabs, an optional active
 * value and deprecated nullable fields.
 */
package fleet.frontend.layout.recovery

import fleet.frontend.navigation.NavigationParameters
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode data that omits any of these
 * fields.
 */
@Serializable
data class TabGroupEntityData(
  @Deprecated("Keeping for backwards compatibility")
  val visible: Boolean? = null,
  @Deprecated("Keeping for backwards compatibility")
  val length: Float? = null,
  @Deprecated("Keeping for backwards compatibility")
  val children: List<NavigationParameters>? = null,
  val tabs: List<TabEntityData> = listOf(),
  val active: Int? = null,
)
