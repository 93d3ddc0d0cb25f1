/*
 * Serializable record of an editor's file address and caret state; both caret lists default to
 * null and delay defaults to true.
 */
package fleet.frontend.layout.recovery

import andel.editor.CaretPosition
import fleet.api.FileAddress
import kotlinx.serialization.Serializable

/**
 * Suppression covers the deprecated caretOffsets property declared below.
 */
@Suppress("DEPRECATION")
@Serializable
private data class EditorLayoutEntityData18(
  val fileAddress: FileAddress,
  @Deprecated("use caretPositions")
  val caretOffsets: List<Long>? = null,
  val caretPositions: List<CaretPosition>? = null,
  val delay: Boolean = true,
)
