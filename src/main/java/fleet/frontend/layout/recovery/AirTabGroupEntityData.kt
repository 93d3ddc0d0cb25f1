/*
 * Serializable record of a tab group's navigation parameter list and an optional active position.
 */
package fleet.frontend.layout.recovery

import fleet.frontend.navigation.NavigationParameters
import kotlinx.serialization.Serializable

@Serializable
data class AirTabGroupEntityData(
  val children: List<NavigationParameters>,
  val active: Int? = null,
)
