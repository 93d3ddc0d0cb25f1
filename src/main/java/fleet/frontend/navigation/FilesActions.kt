/*
 * Registers the file actions (new file, temporary file, add folder, open, save, save all, save as,
 * download) and holds the helpers they rely on. Context directories come from the weighted focused
 * files: local-services addresses are rewritten or dropped, and files are replaced by their parent
 * directory. Downloading pairs a folder dialog with a CompletableDeferred, so the copy starts only
 * after a folder is confirmed. Opening local paths tries three routes in turn: a matching recent
 * workspace, the current rootless workspace, and finally a new ship, after which the source window
 * is cleaned up.
 */
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.exists
import fleet.api.fileAttributesOrNull
import fleet.api.name
import fleet.api.parent
import fleet.api.resolveChild
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import fleet.common.topology.Filesystem
import fleet.common.workspaceRootService
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.OpenLocalWorkspaceResult
import fleet.dock.connectors.defaultShipDescriptor
import fleet.dock.connectors.defaultShipType
import fleet.dock.connectors.empty
import fleet.dock.connectors.processOpenLocalWorkspaceRequest
import fleet.dock.connectors.supervisorShipType
import fleet.dock.connectors.withStartReason
import fleet.dock.connectors.withWindowIdToReuse
import fleet.frontend.applicationIfAny
import fleet.frontend.currentWorkspaceIsLocal
import fleet.frontend.isSupervisor
import fleet.frontend.isWorkspaceWithoutRoots
import fleet.frontend.localHost
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.editor.actions.SavableDocument
import fleet.frontend.fsd.copyFiles
import fleet.frontend.fsd.showSelectFolderDialog
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.deleteWindow
import fleet.frontend.layout.showAlertDialog
import fleet.frontend.layout.tryMarkWindowReused
import fleet.frontend.util.ValidationError
import fleet.frontend.workspace.OpenWorkspaceCustomizerEntity
import fleet.frontend.workspace.RecentWorkspace
import fleet.frontend.workspace.open
import fleet.frontend.workspace.openFilesInWorkspace
import fleet.frontend.workspace.openWorkspaceCustomizer
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.FleetActionIds
import noria.model.FocusDataKey
import noria.model.buildAction
import noria.ui.components.AlertDialogAction
import noria.ui.components.AlertDialogActionType
import noria.windowManagement.api.FileManager
import noria.windowManagement.extensions.revealFileInManager

fun ContributionScope.fileActions() {
  actions(
          newFileAction(),
          newScratchFileAction()
  )


  openWorkspaceCustomizer(BigRootCustomizer)

  actions(
          buildAction(FleetActionIds.AddFolderToWorkspace.id, "Add Folder to Workspace\u2026", addFolderToWorkspaceBuilder),
          buildAction(ActionId("open"), "Open\u2026", openBuilder),
          buildAction(ActionId("save-file"), "Save File") {
            shortcut(CommonTrigger.SaveFile)
            allowSupervisor()
            // The action needs a SavableDocument in context, while ContextDirectory is optional
            // and reaches the callback as null when nothing in focus yields a directory.
            val document = required(SavableDocument)
            val contextDirectory = optional(ContextDirectory)
            // this@fileActions passes the ContributionScope, not the action-builder receiver that
            // `this` means inside the lambda.
            callback(saveFileCallback(contextDirectory, document, this@fileActions))
          },
          buildAction(ActionId("save-all"), "Save All Files", saveAllBuilder),
          buildAction(ActionId("save-as"), "Save As\u2026") {
            shortcut(CommonTrigger.SaveAs)
            // Unlike Save File, this action also requires the focused window, which saveAsCallback
            // receives alongside the document.
            val windowEntity = required(FleetDataKeys.window)
            val document = required(SavableDocument)
            val contextDirectory = optional(ContextDirectory)
            callback(saveAsCallback(contextDirectory, windowEntity, document, this@fileActions))
          },
          buildAction(ActionId("download-file-to"), "Download File To\u2026", downloadFileToBuilder),
  )
}

private fun newFileAction(): Action = buildAction(ActionId("editor/new-file"), "New File…", newFileActionBuilder)

private fun newScratchFileAction(): Action = buildAction(ActionId("new-temporary-file"), "New Temporary File", newScratchFileActionBuilder)

/**
 * Addresses on the application's local-services host are rewritten to the application's own host
 * id, but only in a local workspace. In a non-local workspace they yield null so callers drop
 * them, and addresses on any other host pass through unchanged.
 */
private fun convertLocalHostFileAddressIfNeeded(address: FileAddress): FileAddress? {
  val application = applicationIfAny()
  return if (address.hostId == application?.localServicesHostId) {
    if (currentWorkspaceIsLocal()) {
      address.copy(hostId = application.hostId)
    }
    else {
      null
    }
  }
  else {
    address
  }
}

suspend fun downloadFileAndShowInFileManager(window: WindowEntity, fileManager: FileManager?, files: List<FileAddress>) {
  val localHost = localHost()
  // Without a local host there is nowhere to download to, so the call only logs a warning.
  if (localHost == null) {
    FilesActions.logger.warn { "No local FS Service available." }
    return
  }
  // Bridges the dialog callbacks to this coroutine. Cancelling it on dismiss makes the await below
  // throw CancellationException, so no copy is attempted.
  val folderSelected = CompletableDeferred<FileAddress>()
  showSelectFolderDialog(
    windowEntity = window,
    initialFileAddress = FileAddress(localHost.fs.hostId, localHost.fs.userHome!!),
    onCancel = { folderSelected.cancel() },
    onConfirm = { tentativeDestinationDir, showError ->
      for (file in files) {
        val targetPath = tentativeDestinationDir.resolveChild(file.name).path
        if (localHost()!!.fs.exists(targetPath)) {
          val message = "The selected folder already contains file named '${file.name}'"
          showError(ValidationError(message))
          return@showSelectFolderDialog ConfirmDialogCommand.KEEP_OPEN
        }
      }
      folderSelected.complete(tentativeDestinationDir)
      ConfirmDialogCommand.CLOSE
    }
  )
  val targetDir = folderSelected.await()
  // Existing files are never replaced, which matches the clash check done in the dialog.
  val address = copyFiles(
    fileAddresses = files,
    targetDirectoryAddress = targetDir,
    replaceExistingFiles = false,
    progressTitle = "Downloading files…",
  )
  // The result is revealed only when the copy returned an address and the caller supplied a file
  // manager.
  if (address != null && fileManager != null) {
    revealFileInManager(fileManager, address.path.joinToString())
  }
}


/**
 * Runs onConfirm only when the alert returns Confirm; Cancel or any other result returns without
 * doing anything. coroutineScope makes this call wait until onConfirm and any coroutines it
 * launches finish.
 */
private suspend fun showTrustCodeDialog(window: WindowEntity, onConfirm: suspend CoroutineScope.() -> Unit) {
  if (showAlertDialog(
    "Trust Source Code",
    "Adding files in the workspace with Smart Mode enabled may not be safe. If you don't trust the code, you can preview the files with Smart Mode off.",
    window,
    actions = arrayOf(
      AlertDialogAction.Confirm("Trust and Open"),
      AlertDialogAction.Cancel(),
    )
  ).type != AlertDialogActionType.Confirm) {
    return
  }
  coroutineScope(onConfirm)
}

internal suspend fun attachToWorkspaceWithTrustDialog(window: WindowEntity, addr: FileAddress) {
  // The trust prompt appears for every smart-mode state except OFF.
  if (smartModeState() != SmartModeState.OFF) {
    showTrustCodeDialog(window) {
      attachToWorkspace(window, addr)
    }
  }
  else {
    attachToWorkspace(window, addr)
  }
}

private suspend fun attachToWorkspace(window: WindowEntity, addr: FileAddress) {
  val fsApi = Filesystem.lookup(addr.hostId)
  val attr = fsApi?.fileAttributesOrNull(addr.path)

  // Only a readable directory becomes a workspace root. A regular file, an unknown host or missing
  // attributes skip that step but are still navigated to below.
  if (attr != null && attr.isDirectory) {
    workspaceRootService()?.addWorkspaceRoot(addr)
  }
  navigate(
    FileDescriptor.Address(addr),
    ShowOpts(requestFocus = true, targetWindow = window)
  )
}

fun contextDirectories(map: Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<ActionContext.Data<Any>>>): List<ActionContext.Data<ContextFile>> {
  // Each weighted entry keeps its focus layer index and weight. Within an entry the first usable
  // file wins: a directory is taken as is, and a file is replaced by its parent, so /p/src/Main.kt
  // gives /p/src. Entries with no usable file are dropped.
  return FleetDataKeys.files.getAllWeighted(map).mapNotNull { (files, focusLayerIndex, weight) ->
    val file = files
      .mapNotNull { it.copy(fileAddress = convertLocalHostFileAddressIfNeeded(it.fileAddress) ?: return@mapNotNull null) }
      .firstNotNullOfOrNull {
        if (it.fileType == ContextFileType.Directory) it
        else parent(it.fileAddress)?.let { dir ->
          ContextFile(dir, ContextFileType.Directory)
        }
      } ?: return@mapNotNull null
    ActionContext.Data(file, focusLayerIndex, weight)
  }
}

/**
 * Picks the greatest entry by ActionContext.Data's own ordering, or null when no directory can be
 * derived.
 */
fun contextDirectory(context: ActionContext): ContextFile? = contextDirectories(context.attrsMap).maxOrNull()?.value

suspend fun openInLocalWorkspace(
  localAddresses: List<FileAddress>,
  sourceWindow: WindowEntity,
  ignoreRecent: Boolean = false,
  startReason: LocalWorkspaceParams.ShipStartReason,
) {

  // Only a single address goes through the customizers. The first customizer that accepts it may
  // replace it, and a null result from customize aborts the whole open.
  val addresses = if (localAddresses.size == 1) {
    val addr = localAddresses.first()
    val customizer = OpenWorkspaceCustomizerEntity.all().find { it.customizer.accept(addr) }?.customizer
    val actualAddr = if (customizer != null) customizer.customize(addr, sourceWindow) else addr
    actualAddr?.let { listOf(it) } ?: return
  }
  else localAddresses

  // A recent workspace matches only when it is not remote and has exactly one location equal to
  // the single address's joined path. Multi-address opens never reuse a recent workspace.
  val recentWorkspace = if (addresses.size == 1) {
    RecentWorkspace.all().find { workspace ->
      workspace.locations.size == 1 &&
      workspace.locations[0] == addresses[0].path.joinToString() &&
      workspace.remoteStatus == null
    }
  }
  else null

  // With ignoreRecent set, a matching recent workspace is skipped and the open falls through to
  // the other branches.
  if (!ignoreRecent && recentWorkspace != null) {
    recentWorkspace.open(sourceWindow.id)
    return
  }
  else if (isWorkspaceWithoutRoots()) {
    FilesActions.logger.debug { "Reuse the current empty workspace to open `$addresses`" }
    openFilesInWorkspace(addresses.map { it to null })
    return
  }
  else {
    FilesActions.logger.debug { "Starting frontend for `$addresses`" }

    val shipScope = ShipScope.fromContext()
    val recentShips = RecentShips.fromContext()
    // the source window is offered for reuse only if it still exists and this is the supervisor
    val windowId = sourceWindow.takeIf { exists(it) && isSupervisor() }?.id?.also { tryMarkWindowReused(it) }
    val defaultShipType = currentCoroutineContext().defaultShipType
    // The request carries the start reason and the optional window id to reuse, plus the default
    // ship descriptor and type and the supervisor ship type from the coroutine context.
    val openLocalResult =
      shipScope.processOpenLocalWorkspaceRequest(
        recentShips,
        DockPaths.fromContext(),
        LocalWorkspaceParams(
          paths = addresses.map { it.path.joinToString() },
        ),
        withWindowIdToReuse(
          parameters = withStartReason(
            params = TransientShipParameters.empty(),
            reason = startReason,
          ),
          windowIdToReuse = windowId,
        ),
        currentCoroutineContext().defaultShipDescriptor,
        emptyMap(),
        defaultShipType,
        currentCoroutineContext().supervisorShipType,
      )

    // Waits for the ship handle before touching the source window, so the window is not removed
    // while the new ship is still starting.
    openLocalResult.shipHandle.await()

    when (openLocalResult.type) {
      // For a Running result the reuse flag is cleared inside change, and only if the window still
      // exists; the window is then deleted.
      OpenLocalWorkspaceResult.Type.Running -> {
        change {
          if (exists(sourceWindow)) {
            set(sourceWindow, WindowEntity.expectingToBeReusedAttr, false)
          }
        }
        sourceWindow.deleteWindow()
      }
      else -> {
        // For any other result the window is deleted only if it still exists and is still marked
        // as expecting reuse.
        sourceWindow.takeIf { exists(it) && it.expectingToBeReused }?.let { win ->
          win.deleteWindow()
        }
      }
    }
  }
}
