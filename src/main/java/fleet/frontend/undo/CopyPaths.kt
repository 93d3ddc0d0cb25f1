/*
 * Command that copies the given paths into a directory as one undoable effect, with
 * SkipAllCoflicts as the default conflict handler.
 */
package fleet.frontend.undo

import fleet.api.FileAddress
import fleet.common.undo.Command
import fleet.common.undo.RevertAction

data class CopyPaths(
  private val sourcePaths: Set<FileAddress>,
  private val targetDir: FileAddress,
  private val ui: ConflictUi = SkipAllCoflicts(),
) : Command.EffectCommand {
  override suspend fun execute(): RevertAction = doCopyMove(sourcePaths, targetDir, ui, isCopy = true)
}
