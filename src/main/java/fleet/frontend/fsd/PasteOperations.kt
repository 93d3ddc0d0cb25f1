/*
 * Plans and runs file paste operations. PasteOperation names the four steps a paste can take.
 * performPasteOperations runs them in order, updates progress before and after each, and returns
 * the first destination. copyFiles puts the replace choice and an empty PlannedDestinations set
 * into the coroutine context for code further down the call to read, then hands over to
 * copyFilesTarget. walkTopDown visits a tree parents first, and uniqueFileName picks a name not
 * yet taken.
 */
package fleet.frontend.fsd

import andel.undo.UndoGroupAttributes
import fleet.api.FileAddress
import fleet.api.OpenMode
import fleet.api.child
import fleet.api.codeinsight.GlobalDiff
import fleet.api.fileAttributesOrNull
import fleet.api.listDirectoryOrNull
import fleet.api.readFile
import fleet.api.unwrap
import fleet.api.writeFile
import fleet.common.SimpleProgressProvider
import fleet.common.topology.Filesystem
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal sealed class PasteOperation {
  abstract val destination: FileAddress

  /**
   * Source then destination for copies and moves, only the destination for the other operations;
   * each path is joined into one string.
   */
  val pathRepresentation: List<String>
    get() = when (this) {
      is CopyFile -> listOf(source, destination)
      is Move -> listOf(source, destination)
      else -> listOf(destination)
    }.map { it.path.joinToString() }

  data class RevealFile(override val destination: FileAddress) : PasteOperation()

  data class CreateDirectory(override val destination: FileAddress) : PasteOperation()

  data class CopyFile(val source: FileAddress, override val destination: FileAddress, val overwrite: Boolean) : PasteOperation()

  data class Move(val source: FileAddress, override val destination: FileAddress) : PasteOperation()
}

/** Carries `copyFiles`' choice to `pasteOperation`, past `copyFilesTarget`. */
internal class ReplaceExistingFiles(val replace: Boolean) : AbstractCoroutineContextElement(ReplaceExistingFiles) {
  companion object : CoroutineContext.Key<ReplaceExistingFiles>
}

/** The destinations `pasteOperation` has planned so far in one `copyFiles` call. */
internal class PlannedDestinations : AbstractCoroutineContextElement(PlannedDestinations) {
  val destinations = mutableSetOf<FileAddress>()

  companion object : CoroutineContext.Key<PlannedDestinations>
}

internal fun uniqueFileName(existingFileNames: Set<String>, originalFileName: String): String {
  // A dot at index 0 doesn't count, so ".config" keeps its whole name as the base; with no dot the
  // extension is empty.
  val dot = originalFileName.lastIndexOf('.').takeIf { it > 0 } ?: originalFileName.length
  val base = originalFileName.take(dot)
  val extension = originalFileName.drop(dot)
  // Tries the original name, then "base (1)ext", "base (2)ext" and so on: with a.txt and "a
  // (1).txt" taken, it returns "a (2).txt". The sequence never ends, so first finds a name for any
  // finite set.
  return generateSequence(0) { it + 1 }
    .map { if (it == 0) originalFileName else "$base ($it)$extension" }
    .first { it !in existingFileNames }
}

/** Visits this entry, then its children unless [skipCondition] holds once the entry's operation is built. */
internal suspend fun FileAddress.walkTopDown(
  collector: (FileAddress) -> FileAddress,
  skipCondition: () -> Boolean,
  pasteOperation: suspend (FileAddress, FileAddress, Boolean) -> Unit,
) {
  // The !! throws when no filesystem is registered for this address's host.
  val fs = Filesystem.lookup(hostId)!!
  // A missing entry counts as a file, so its children are never listed.
  val isDirectory = fs.fileAttributesOrNull(path)?.isDirectory == true
  // collector maps the entry to its destination before pasteOperation receives it.
  pasteOperation(this, collector(this), isDirectory)
  if (isDirectory && !skipCondition()) {
    // A null listing yields no children instead of failing; each child recurses with the same
    // three functions.
    fs.listDirectoryOrNull(path, false, false).orEmpty().forEach { child(it.name).walkTopDown(collector, skipCondition, pasteOperation) }
  }
}

internal suspend fun performPasteOperations(
  operations: List<PasteOperation>,
  progress: SimpleProgressProvider,
  wasCutOperation: Boolean,
  sideEffects: GlobalDiff,
): FileAddress? {
  // For a cut, the progress first shows the move undo group's description as the operation name.
  if (wasCutOperation) {
    val undoGroup = MovingFilesUndoGroupKey().toAttributes()
    progress.update { it.copy(currentOperationName = undoGroup[UndoGroupAttributes.description]) }
  }
  // Operations run one after another; an exception from one stops the rest, and those already done
  // are not undone.
  operations.forEachIndexed { i, operation ->
    progress.update(PasteOperationNameUpdate(operation))
    operation.perform()
    progress.update(PasteOperationIndexUpdate(i, operations))
  }
  // The first operation's destination, or null when operations is empty.
  return operations.firstOrNull()?.destination
}

private suspend fun PasteOperation.perform() {
  val targetFs = Filesystem.lookup(destination.hostId)!!
  when (this) {
    // Nothing changes on disk; the caller reveals the returned address.
    is PasteOperation.RevealFile -> Unit
    is PasteOperation.CreateDirectory -> targetFs.createDirectory(destination.path).unwrap()
    is PasteOperation.CopyFile -> {
      val content = Filesystem.lookup(source.hostId)!!.readFile(source.path).unwrap()
      targetFs.writeFile(destination.path, content, if (overwrite) OpenMode.Create else OpenMode.New).unwrap()
    }
    is PasteOperation.Move -> {
      val sourceFs = Filesystem.lookup(source.hostId)!!
      // On the same filesystem instance the move is one call; across filesystems the file is
      // written first and the source deleted only afterwards, so a failed write leaves the source
      // in place.
      if (sourceFs === targetFs) {
        targetFs.move(source.path, destination.path).unwrap()
      }
      else {
        targetFs.writeFile(destination.path, sourceFs.readFile(source.path).unwrap(), OpenMode.New).unwrap()
        sourceFs.delete(source.path, recursively = false).unwrap()
      }
    }
  }
}

suspend fun copyFiles(
  fileAddresses: List<FileAddress>,
  targetDirectoryAddress: FileAddress,
  replaceExistingFiles: Boolean = false,
  progressTitle: String,
): FileAddress? = withContext(ReplaceExistingFiles(replaceExistingFiles) + PlannedDestinations()) {
  // The !! throws when no filesystem is registered for the target's host. Progress and diff are
  // new for each call, and wasCutOperation is false, so a copy never shows the move description.
  val fs = Filesystem.lookup(targetDirectoryAddress.hostId)!!
  copyFilesTarget(SimpleProgressProvider(progressTitle), fileAddresses, wasCutOperation = false, GlobalDiff(), targetDirectoryAddress, fs)
}
