/*
 * Command that creates one empty file and returns an undo that deletes it and closes its document.
 */
package fleet.frontend.undo

import fleet.api.FileAddress
import fleet.api.FileType
import fleet.api.unwrap
import fleet.common.topology.Filesystem
import fleet.common.undo.Command
import fleet.common.undo.RevertAction
import fleet.util.async.catching

data class CreateEmptyFile(
  private val path: FileAddress,
) : Command.EffectCommand {
  override suspend fun execute(): RevertAction {
    val api = Filesystem.lookup(path.hostId)!!
    // catching with getOrThrow rethrows any failure of the awaited call, so no RevertAction exists
    // unless creation succeeded.
    api.createFile(path.path).let { catching { it.await() } }.getOrThrow().unwrap()
    return RevertAction("Empty file created") {
      val fs = Filesystem.lookup(path.hostId)!!
      val attrs = fs.fileAttributes(path.path, false, false).unwrap()
      // Undo refuses, with IllegalArgumentException, if the path is no longer a regular file or
      // has gained content, so it never deletes later user work.
      require(attrs.fileType == FileType.Regular) { "${path.path} is not a file" }
      require(attrs.length == 0L) { "${path.path} is not empty" }
      fs.delete(path.path, recursively = false).unwrap()
      closeDocument(path)
    }
  }
}
