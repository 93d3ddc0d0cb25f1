/*
 * Holds a serializable snapshot of one split panel, each side of which may hold a tab group or
 * another split.
 */
package fleet.frontend.layout.recovery

import fleet.frontend.layout.SplitLayout
import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent when decoding, but active and splitRatio have no
 * default, so they must be present even when null.
 */
@Serializable
data class SplitPanelEntityData(
  val visible: Boolean,
  val length: Float? = null,
  val firstChild: TabGroupEntityData? = null,
  val secondChild: TabGroupEntityData? = null,
  val firstChildSplit: SplitPanelEntityData? = null,
  val secondChildSplit: SplitPanelEntityData? = null,
  val active: Int?,
  val splitLayout: SplitLayout,
  val splitRatio: Float?,
)
