/*
 * Serializable chats panel state: a view location, plus visibility that is false when the stored
 * data omits it.
 */
package fleet.frontend.layout.recovery

import fleet.frontend.navigation.SerializedViewLocation
import kotlinx.serialization.Serializable

@Serializable
data class AirChatsPanelEntityData(
    val viewLocation: SerializedViewLocation,
    val visible: Boolean = false,
)
