/*
 * Builds the file actions: new file, new scratch file, add folder, open, save, save as, save all
 * and download. onWindow turns a body into a presenter that needs the window from the context and
 * runs the body in a coroutine of the perform scope. The save callbacks write a document's text to
 * its address or, when it has none, go through the save dialog. BigRootCustomizer asks for
 * confirmation before a filesystem root or the user home opens as a workspace.
 */
package fleet.frontend.navigation

import fleet.api.FileAddress
import fleet.api.OpenMode
import fleet.api.name
import fleet.api.parent
import fleet.api.unwrap
import fleet.api.writeFile
import fleet.common.document.DocumentEntity
import fleet.common.topology.Filesystem
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.editor.scratch.openScratchEditor
import fleet.frontend.fsd.LastProjectDirEntity
import fleet.frontend.fsd.showOpenDialog
import fleet.frontend.fsd.showSaveFileDialog
import fleet.frontend.fsd.showSelectFolderDialog
import fleet.frontend.isSupervisor
import fleet.frontend.isWorkspaceWithoutRoots
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.showAlertDialog
import fleet.frontend.undo.CreateEmptyFile
import fleet.frontend.util.ValidationError
import fleet.kernel.plugins.ContributionScope
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.FocusDataKey
import noria.model.PerformScope
import noria.model.Presenter
import noria.model.Requirement
import noria.ui.components.AlertDialogAction
import noria.ui.components.AlertDialogActionType
import noria.windowManagement.extensions.windowManager

object FilesActions {
  val logger: KLogger = KLoggers.logger(FilesActions::class)
}

data class ContextFile(val fileAddress: FileAddress, val fileType: ContextFileType)

enum class ContextFileType { File, Directory }

/** The directory an action applies to, derived from the context by [contextDirectory]. */
val ContextDirectory = FocusDataKey<ContextFile, Unit>("contextDirectory")

/**
 * Fire and forget: the callback returns before body finishes, and a failure goes to
 * coroutineScope's handling, not to the caller.
 */
private fun PerformScope.launch(body: suspend () -> Unit) {
  coroutineScope.launch { body() }
}

// An action on the window it is performed in.
private fun ActionBuilder.onWindow(body: suspend PerformScope.(WindowEntity) -> Unit): Presenter {
  // Declared before callback, so the action is available only with a window in its context.
  val window = required(FleetDataKeys.window)
  return callback { it.launch { it.body(it.getValue(window)) } }
}

private suspend fun DocumentEntity.saveTo(address: FileAddress) {
  // Writes the text as UTF-8 bytes with OpenMode.Create; the !! throws when no filesystem serves
  // the address's host.
  Filesystem.lookup(address.hostId)!!.writeFile(address.path, text.encodeToByteArray(), OpenMode.Create).unwrap()
  windowManager().println("Saved ${address.path.joinToString()}")
}

// Without a context directory, a save dialog starts in the last chosen folder, as the dialogs do by default.
private fun initialFolder(directory: ContextFile?): FileAddress? = directory?.fileAddress ?: LastProjectDirEntity.all().firstOrNull()?.address

/**
 * After a save, the new file opens with focus in the same window and the dialog closes.
 */
private suspend fun saveAs(window: WindowEntity, directory: ContextFile?, document: DocumentEntity, name: String) {
  showSaveFileDialog(window, initialFileAddress = initialFolder(directory), initialFilename = name) { address, _ ->
    document.saveTo(address)
    navigate(address, null, ShowOpts(requestFocus = true, targetWindow = window))
    ConfirmDialogCommand.CLOSE
  }
}

/**
 * The first view that shows the document gives its title; "Untitled" when none does.
 */
private fun viewTitle(document: DocumentEntity): String = ViewEntity.all().find { it.document == document }?.title ?: "Untitled"

internal fun saveFileCallback(directory: Requirement<ContextFile?>, document: Requirement<DocumentEntity>, scope: ContributionScope): (PerformScope) -> Unit = {
  it.launch {
    val doc = it.getValue(document)
    val address = doc.fileAddress
    // A document without an address goes through Save As in the window of a view that shows it,
    // else in the first window; first throws when there is no window at all.
    if (address != null) doc.saveTo(address)
    else saveAs(ViewEntity.all().find { view -> view.document == doc }?.window ?: WindowEntity.all().first(), it.getValue(directory), doc, viewTitle(doc))
  }
}

internal fun saveAsCallback(directory: Requirement<ContextFile?>, window: Requirement<WindowEntity>, document: Requirement<DocumentEntity>, scope: ContributionScope): (PerformScope) -> Unit = {
  it.launch {
    val doc = it.getValue(document)
    // The suggested name is the file's own name, or the view title for a document without an
    // address.
    saveAs(it.getValue(window), it.getValue(directory), doc, doc.fileAddress?.name ?: viewTitle(doc))
  }
}

internal val newFileActionBuilder: ActionBuilder.() -> Presenter = {
  val directory = optional(ContextDirectory)
  onWindow { targetWindow ->
    showSaveFileDialog(targetWindow, initialFileAddress = initialFolder(getValue(directory)), initialFilename = "") { address, showError ->
      try {
        // Only an IllegalStateException becomes a message that keeps the dialog open; any other
        // exception escapes the dialog.
        CreateEmptyFile(address).execute()
      }
      catch (e: IllegalStateException) {
        showError(ValidationError("Cannot create ${address.name}: ${e.message}"))
        return@showSaveFileDialog ConfirmDialogCommand.KEEP_OPEN
      }
      // Reached only after the file was created.
      navigate(address, null, ShowOpts(requestFocus = true, targetWindow = targetWindow))
      ConfirmDialogCommand.CLOSE
    }
  }
}

internal val newScratchFileActionBuilder: ActionBuilder.() -> Presenter = {
  onWindow { openScratchEditor("", ShowOpts(requestFocus = true, targetWindow = it)) }
}

internal val addFolderToWorkspaceBuilder: ActionBuilder.() -> Presenter = {
  onWindow { targetWindow ->
    showSelectFolderDialog(targetWindow) { address, _ ->
      attachToWorkspaceWithTrustDialog(targetWindow, address)
      ConfirmDialogCommand.CLOSE
    }
  }
}

/**
 * The only builder in this file that calls allowSupervisor, so it is the one file action here that
 * stays available in the supervisor.
 */
internal val openBuilder: ActionBuilder.() -> Presenter = {
  allowSupervisor()
  onWindow { targetWindow ->
    showOpenDialog(targetWindow) { address ->
      if (isSupervisor() || isWorkspaceWithoutRoots()) {
        // In the supervisor, or in a workspace without roots, the chosen path opens as a local
        // workspace; otherwise it is added to the current workspace through the trust dialog.
        openInLocalWorkspace(listOf(address), targetWindow, startReason = LocalWorkspaceParams.ShipStartReason.UserAction)
      }
      else {
        attachToWorkspaceWithTrustDialog(targetWindow, address)
      }
      ConfirmDialogCommand.CLOSE
    }
  }
}

internal val saveAllBuilder: ActionBuilder.() -> Presenter = {
  callback {
    it.launch {
      // Documents without an address are skipped; saves run one after another, and the first
      // failure stops the rest.
      DocumentEntity.all().forEach { document -> document.fileAddress?.let { address -> document.saveTo(address) } }
    }
  }
}

/**
 * Needs both the file list and a window in the context.
 */
internal val downloadFileToBuilder: ActionBuilder.() -> Presenter = {
  val files = required(FleetDataKeys.files)
  onWindow { downloadFileAndShowInFileManager(it, windowManager().fileManager, getValue(files).map { file -> file.fileAddress }) }
}

/** Opening the user home or a filesystem root as a workspace needs the user's confirmation. */
object BigRootCustomizer : OpenWorkspaceCustomizer {
  /**
   * Accepts an address with no parent, that is a root, or the host's user home; for an unknown
   * host the comparison is against null, so only roots match.
   */
  override fun accept(addr: FileAddress): Boolean =
    addr.parent == null || addr.path == Filesystem.lookup(addr.hostId)?.userHome

  override suspend fun customize(addr: FileAddress, window: WindowEntity): FileAddress? {
    val answer = showAlertDialog(
      "Open ${addr.path.joinToString()}",
      "This folder may contain many files, and indexing it may take a long time. Open it anyway?",
      window,
      arrayOf(AlertDialogAction.Confirm("Open"), AlertDialogAction.Cancel()),
    )
    // Only a Confirm answer keeps the address; a Cancel, which includes any unrecognised answer,
    // returns null.
    return addr.takeIf { answer.type == AlertDialogActionType.Confirm }
  }
}
