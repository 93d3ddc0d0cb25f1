/*
 * Serializable conversation panel state; the deprecated navigationParams defaults to null, so data
 * stored without it still decodes.
 */
package fleet.frontend.layout.recovery

import fleet.frontend.navigation.NavigationParameters
import fleet.frontend.navigation.SerializedViewLocation
import kotlinx.serialization.Serializable

@Serializable
data class AirConversationPanelEntityData(
    val viewLocation: SerializedViewLocation,
    @Deprecated("Keeping for backwards compatibility")
    val navigationParams: NavigationParameters? = null
)
