/*
 * Serializable snapshots of window, tab and layout data; every field of AirWindowEntityData
 * defaults to null, so any part may be absent.
 */
package fleet.frontend.layout.recovery

import fleet.frontend.navigation.SerializedViewLocation
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AirWindowEntityData(
  val conversationPanel: AirConversationPanelEntityData? = null,
  val chatsPanel: AirChatsPanelEntityData? = null,
  val tabGroup: AirTabGroupEntityData? = null,
)

@Serializable
data class TabEntityData(val viewLocation: SerializedViewLocation)

/**
 * Integer rectangle: position plus width and height.
 */
@Serializable
data class PRect(val x: Int, val y: Int, val width: Int, val height: Int)

/** A node of the version-18 layout tree, kept as saved. */
@Serializable
data class LayoutInfo18(val type: String, val data: JsonElement)
