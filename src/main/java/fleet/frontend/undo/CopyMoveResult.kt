/*
 * Copies or moves a set of files and folders into a target directory and records an undo step for
 * each change made. The walk is depth-first, and any conflict or I/O error goes to the ConflictUi.
 * A user can skip a single item or cancel the rest of the walk. Steps already done stay recorded,
 * so the returned RevertAction undoes exactly what happened.
 */
package fleet.frontend.undo

import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.exists
import fleet.api.name
import fleet.api.readFile
import fleet.api.resolveChild
import fleet.api.unwrap
import fleet.api.writeFile
import fleet.common.topology.Filesystem
import fleet.common.undo.RevertAction

private sealed interface CopyMoveResult {
  data object SkippedByUser : CopyMoveResult
  data object CancelledByUser : CopyMoveResult
  data class Done(val undoFn: suspend () -> Unit) : CopyMoveResult
}

/**
 * Each source goes to targetDir under its own name. createdTargets is shared across all sources so
 * that later listings ignore anything this command has created.
 */
internal suspend fun doCopyMove(sourcePaths: Set<FileAddress>, targetDir: FileAddress, ui: ConflictUi, isCopy: Boolean): RevertAction {
  val targetFs = Filesystem.lookup(targetDir.hostId)!!
  val undoFns = mutableListOf<suspend () -> Unit>()
  val createdTargets = mutableSetOf<FileAddress>()
  for (source in sourcePaths) {
    val sourceFs = Filesystem.lookup(source.hostId)!!
    val info = CopyMoveInfo(sourceFs, source, targetFs, targetDir.resolveChild(source.name), sourceFs.fileAttributes(source.path, false, false).unwrap())
    // Cancel stops the remaining sources, but earlier steps keep their undo entries.
    if (info.copyMove(ui, isCopy, undoFns, createdTargets) == CopyMoveResult.CancelledByUser) break
  }
  // Undo runs in reverse order, so a folder's children are removed before the folder itself, which
  // the non-recursive deletes need.
  return RevertAction(if (isCopy) "Copy files" else "Move files") { undoFns.asReversed().forEach { it() } }
}

private suspend fun CopyMoveInfo.copyMove(
  ui: ConflictUi,
  isCopy: Boolean,
  undoFns: MutableList<suspend () -> Unit>,
  createdTargets: MutableSet<FileAddress>,
): CopyMoveResult {
  // Skip and Cancel return before anything is touched; any other decision carries on.
  if (targetFs.exists(target.path)) {
    when (ui.askUserOnNameConflict(target.path)) {
      NameConflictDecision.Skip -> return CopyMoveResult.SkippedByUser
      NameConflictDecision.Cancel -> return CopyMoveResult.CancelledByUser
    }
  }
  // On one filesystem a move is a single rename, so the children are never walked, and undo
  // renames it back.
  if (!isCopy && sourceFs === targetFs) {
    return ui.step(source.path, undoFns, sourceFs.move(source.path, target.path)) { sourceFs.move(target.path, source.path).unwrap() }
  }
  // Across filesystems, or when copying, a directory is created empty and filled by the recursion
  // below, while a file's bytes are copied whole.
  val created = ui.step(target.path, undoFns, if (sourceAttrs.isDirectory) targetFs.createDirectory(target.path) else copyFile(sourceFs, source.path, targetFs, target.path)) {
    targetFs.delete(target.path, recursively = false).unwrap()
  }
  if (created !is CopyMoveResult.Done) return created
  // For example, copying /a into /a/sub creates /a/sub/a; when /a/sub is listed later, that child
  // resolves to /a/sub/a and is filtered out.
  createdTargets += target
  if (sourceAttrs.isDirectory) {
    // What this command created is not part of the source tree (a folder copied into its own subfolder).
    for (child in sourceFs.listDirectory(source.path, false).unwrap().filter { source.resolveChild(it.name) !in createdTargets }) {
      if (resolveChild(child).copyMove(ui, isCopy, undoFns, createdTargets) == CopyMoveResult.CancelledByUser) return CopyMoveResult.CancelledByUser
    }
  }
  // After a skip, the parent copy goes on and only the failed item is missing.
  if (isCopy) return created
  // A move across filesystems deletes the copied source (a directory once its children are gone);
  // undoing puts it back before the copy is removed.
  return ui.step(source.path, undoFns, sourceFs.delete(source.path, recursively = false)) {
    if (sourceAttrs.isDirectory) sourceFs.createDirectory(source.path).unwrap() else copyFile(targetFs, target.path, sourceFs, source.path).unwrap()
  }
}

/**
 * On success, the undo function is recorded and the step returns Done; on failure, nothing is
 * recorded and the user's choice becomes Skip or Cancel.
 */
private suspend fun ConflictUi.step(
  path: ProtocolPath,
  undoFns: MutableList<suspend () -> Unit>,
  result: RpcResult<Unit, IOError>,
  undoFn: suspend () -> Unit,
): CopyMoveResult = when (result) {
  is RpcResult.Ok -> CopyMoveResult.Done(undoFn).also { undoFns += undoFn }
  is RpcResult.Err -> when (askUserOnError(path, result.error)) {
    IOErrorDecision.Skip -> CopyMoveResult.SkippedByUser
    IOErrorDecision.Cancel -> CopyMoveResult.CancelledByUser
  }
}

/**
 * Reads the whole file into memory and writes it with OpenMode.New; a read error is returned
 * unchanged.
 */
private suspend fun copyFile(fromFs: Filesystem, from: ProtocolPath, toFs: Filesystem, to: ProtocolPath): RpcResult<Unit, IOError> =
  when (val content = fromFs.readFile(from)) {
    is RpcResult.Ok -> toFs.writeFile(to, content.value, OpenMode.New)
    is RpcResult.Err -> content
  }
