/*
 * Groups file-move edits under one backend undo key whose attributes add the description "Moving
 * files" to the base ones.
 */
package fleet.frontend.fsd

import andel.undo.UndoGroupAttributes
import fleet.common.document.BackendUndoGroupKey

internal class MovingFilesUndoGroupKey : BackendUndoGroupKey() {
  override fun toAttributes(): UndoGroupAttributes = super.toAttributes().with(UndoGroupAttributes.description, "Moving files")
}
