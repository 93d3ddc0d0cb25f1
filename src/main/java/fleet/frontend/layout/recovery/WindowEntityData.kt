/*
 * Describes one window's saved bounds, screen, scale, split panels and maximized or full-screen
 * state, in a form kotlinx.serialization can write and read.
 */
package fleet.frontend.layout.recovery

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from the input, but scale has no default, so it must
 * appear, even as null.
 */
@Serializable
data class WindowEntityData(
  val rect: PRect,
  val screenId: String? = null,
  val scale: Float?,
  @Deprecated("Keeping for backwards compatability") val verticalSplit: Boolean? = null,
  @Deprecated("Keeping for backwards compatability") val splitRatio: Float? = null,
  val panels: List<SplitPanelEntityData?>? = null,
  val maximized: Boolean = false,
  val fullScreen: Boolean = false,
)
