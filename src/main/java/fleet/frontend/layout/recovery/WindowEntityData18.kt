/*
 * Serializable snapshot of a window's layout: rectangle, screen, scale, split direction, tab
 * groups and maximized flag.
 */
package fleet.frontend.layout.recovery

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing screenId, verticalSplit or maximized takes its default.
 */
@Serializable
private data class WindowEntityData18(val rect: PRect,
                                      val screenId: String? = null,
                                      val scale: Float?,
                                      val verticalSplit: Boolean = false,
                                      val tabGroups: List<LayoutInfo18>,
                                      val maximized: Boolean = false)
