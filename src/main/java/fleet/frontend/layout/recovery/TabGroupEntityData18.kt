/*
 * Serializable tab group record whose length may be omitted, decoding as null.
 */
package fleet.frontend.layout.recovery

import kotlinx.serialization.Serializable

@Serializable
private data class TabGroupEntityData18(
  val visible: Boolean,
  val length: Float? = null,
  val children: List<LayoutInfo18>,
  val active: Int,
)
