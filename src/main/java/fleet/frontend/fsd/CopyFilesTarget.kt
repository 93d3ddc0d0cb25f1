/*
 * Plans and runs a paste of files into a target location. Only the topmost selected sources are
 * handled. Each one gets a destination: a uniquely named sibling when a copy lands on itself or
 * its own parent, and otherwise the target directory, or the parent of the target when that is a
 * file. Each source tree is then walked, and the three lambdas share one operations list per root,
 * so the first recorded operation fixes the root's real destination. Context elements
 * ReplaceExistingFiles and PlannedDestinations control overwriting and renaming.
 */
package fleet.frontend.fsd

import fleet.api.FileAddress
import fleet.api.child
import fleet.api.exists
import fleet.api.fileAttributesOrNull
import fleet.api.listDirectoryOrNull
import fleet.api.name
import fleet.api.parent
import fleet.api.parents
import fleet.api.codeinsight.GlobalDiff
import fleet.common.SimpleProgressProvider
import fleet.common.topology.Filesystem
import fleet.frontend.isOnLocalMachine
import kotlinx.coroutines.currentCoroutineContext

internal suspend fun copyFilesTarget(
  progress: SimpleProgressProvider,
  sourceFiles: List<FileAddress>,
  wasCutOperation: Boolean,
  sideEffects: GlobalDiff,
  copyTargetDirectory: FileAddress,
  fsApi: Filesystem,
): FileAddress? {
  progress.update { progress.clearProgressState(it) }
  val addressesSet = sourceFiles.toSet()
  // Drops any source whose ancestor is also selected. For example, selecting /a and /a/b keeps
  // only /a, because copying /a already carries /a/b.
  val absoluteRoots = sourceFiles.filter { file ->
    file.parents.none { it in addressesSet }
  }
  val fileOperations = mutableListOf<PasteOperation>()
  absoluteRoots.forEach { sourceFile ->
    val sameHosts = sourceFile.hostId == copyTargetDirectory.hostId
                    || sourceFile.isOnLocalMachine() && copyTargetDirectory.isOnLocalMachine()

    // This is the duplicate case: a copy (not a cut) on the same host whose target is the source
    // itself or its parent is placed in that parent under a unique name.
    val destinationFileUnderTargetDirectory = sourceFile.parent.takeIf {
      !wasCutOperation
      && it != null
      && sameHosts
      && (sourceFile.path == copyTargetDirectory.path || it.path == copyTargetDirectory.path)
    }?.let { parentDir ->
      // it's likely a "duplicate" operation -- construct an intended dup path (parent + unique name)
      FileAddress(
        fsApi.hostId,
        parentDir.path.child(
          uniqueFileName(
            existingFileNames = fsApi.listDirectoryOrNull(parentDir.path, false, false)
                                  ?.map { it.name }?.toSet() ?: emptySet(),
            originalFileName = sourceFile.name
          )
        )
      )
    } ?: run {
      // Missing attributes count as a directory. A destination is null only when the target is a
      // file with no parent, and then this source is skipped.
      val enclosingDestinationContainer = if (fsApi.fileAttributesOrNull(copyTargetDirectory.path)?.isDirectory == false) {
        /*
         A file is being pasted over the existing file, so return file's parent as a destination
         */
        copyTargetDirectory.parent
      }
      else {
        copyTargetDirectory
      }
      enclosingDestinationContainer?.child(sourceFile.name)
    }
    if (destinationFileUnderTargetDirectory != null) {
      // A same-host cut whose destination path starts with the source path would move the source
      // into itself, so it is only revealed.
      if (!wasCutOperation
          || !sameHosts
          || !destinationFileUnderTargetDirectory.path.startsWith(sourceFile.path)) {
        // A fresh list per root, so the collector and skip condition see only this root's
        // operations.
        val operations = mutableListOf<PasteOperation>()
        sourceFile.walkTopDown(
          collector(sourceFile, operations, destinationFileUnderTargetDirectory),
          skipCondition = skipCondition(wasCutOperation, operations),
          pasteOperation = pasteOperation(sourceFile, destinationFileUnderTargetDirectory, sameHosts, wasCutOperation, fsApi, operations)
        )

        fileOperations.addAll(operations)
      }
      else {
        fileOperations.add(PasteOperation.RevealFile(destinationFileUnderTargetDirectory))
      }
    }
  }

  return performPasteOperations(fileOperations, progress, wasCutOperation, sideEffects)
}

// Maps an entry of the source tree to its destination, under the root's actual destination (which may
// have been given a unique name).
private fun collector(sourceFile: FileAddress, operations: List<PasteOperation>, destination: FileAddress): (FileAddress) -> FileAddress = { entry ->
  val root = operations.firstOrNull()?.destination ?: destination
  root.copy(path = root.path.copy(segments = root.path.segments + entry.path.segments.drop(sourceFile.path.segments.size)))
}

// A move carries a directory's children along.
private fun skipCondition(wasCutOperation: Boolean, operations: List<PasteOperation>): () -> Boolean = {
  wasCutOperation && operations.last() is PasteOperation.Move
}

/**
 * Builds the per-entry callback. Only the root entry is renamed, and only when overwriting is off
 * and its destination already exists on disk or is already planned. Every chosen target joins the
 * planned set, so later roots avoid it. Without PlannedDestinations in the context, a throwaway
 * set is used and only the disk is checked.
 */
private fun pasteOperation(
  sourceFile: FileAddress,
  destination: FileAddress,
  sameHosts: Boolean,
  wasCutOperation: Boolean,
  fsApi: Filesystem,
  operations: MutableList<PasteOperation>,
): suspend (FileAddress, FileAddress, Boolean) -> Unit = { entry, entryDestination, isDirectory ->
  val replaceExistingFiles = currentCoroutineContext()[ReplaceExistingFiles]?.replace == true
  // The unique name avoids what is on disk and what earlier sources of the same paste will create.
  val planned = currentCoroutineContext()[PlannedDestinations]?.destinations ?: mutableSetOf()
  val target = if (entry == sourceFile && !replaceExistingFiles && (fsApi.exists(destination.path) || destination in planned)) {
    // Excludes the names on disk in the parent and the names already planned in that same parent.
    val names = fsApi.listDirectoryOrNull(destination.parent!!.path, false, false).orEmpty().map { it.name }.toSet() +
                planned.filter { it.parent == destination.parent }.map { it.name }
    destination.parent!!.child(uniqueFileName(names, destination.name))
  }
  else {
    // Non-root entries keep the collector's mapping, which already follows a renamed root.
    entryDestination
  }
  planned += target
  operations += when {
    // Across hosts a cut moves file by file and recreates the directories.
    wasCutOperation && (sameHosts || !isDirectory) -> PasteOperation.Move(entry, target)
    // Reached only by copies and by cross-host cuts of directories.
    isDirectory -> PasteOperation.CreateDirectory(target)
    else -> PasteOperation.CopyFile(entry, target, overwrite = replaceExistingFiles)
  }
}
