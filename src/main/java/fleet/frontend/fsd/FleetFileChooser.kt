/*
 * Shows open, select-folder and save dialogs, picking the OS-native dialog when the setting allows
 * it and the target host is local, and otherwise handing off to the first registered custom
 * chooser that accepts the request. Both native dialog loops reopen the dialog until the confirm
 * callback returns something other than KEEP_OPEN, and turn the chosen path string into a
 * FileAddress. Every confirm callback is wrapped so that, before it runs, the chosen address's
 * parent is stored in a shared durable entity. That entity then supplies the default initial
 * address for later dialogs.
 */
package fleet.frontend.fsd

import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.parent
import fleet.common.workspaceDbStorageKey
import fleet.frontend.application
import fleet.frontend.applicationIfAny
import fleet.frontend.currentWorkspaceIsLocal
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.fsd.chooser.FleetCustomFileChooserEntity
import fleet.frontend.isOnLocalMachine
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.bringWindowToFront
import fleet.frontend.localHostId
import fleet.frontend.notifications.createErrorNotification
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.util.ValidationError
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.shared
import fleet.preferences.isFleetTestMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import noria.windowManagement.extensions.showOpenDialog
import noria.windowManagement.extensions.showSaveDialog
import noria.windowManagement.extensions.windowManager
import noria.windowManagement.extensions.windows

/**
 * The default initial address is the last stored directory, used only when no hostId is given or
 * it matches. forceCustomFileDialog skips the native check entirely. The title follows the flags,
 * e.g. allowFile=true, allowFolder=false gives "Open File".
 */
suspend fun showOpenDialog(
  windowEntity: WindowEntity,
  forceCustomFileDialog: Boolean = false,
  hostId: HostId? = null,
  initialFileAddress: FileAddress? = lastOpenedDir()?.takeIf { hostId == null || it.hostId == hostId },
  allowFile: Boolean = true,
  allowFolder: Boolean = true,
  onConfirm: suspend (FileAddress) -> ConfirmDialogCommand,
) {
  if (!forceCustomFileDialog) {
    // The host of the initial address takes precedence over the hostId argument when deciding
    // native versus custom.
    if (shouldUseNativeFileDialog(hostId = (initialFileAddress?.hostId ?: hostId))) {
      val title = when {
        allowFile && allowFolder -> "Open File or Folder"
        allowFile -> "Open File"
        allowFolder -> "Open Folder"
        else -> "Open"
      }
      return showNativeOpenDialog(
        windowEntity = windowEntity,
        allowFile = allowFile,
        allowFolder = allowFolder,
        initialFileAddress = initialFileAddress,
        title = title,
        onConfirm = onConfirm.andSaveAddress()
      )
    }
  }
  // firstOrNull stops at the first chooser whose showOpenDialog returns true; with no chooser
  // entities nothing is shown.
  FleetCustomFileChooserEntity.all().firstOrNull {
    it.chooser.showOpenDialog(
      windowEntity,
      initialFileAddress,
      hostId,
      allowFile,
      allowFolder,
      onConfirm.andSaveAddress()
    )
  }
}


/**
 * Has no force-custom flag, and underSharedRootsOnly reaches only the custom chooser path, not the
 * native one.
 */
suspend fun showSelectFolderDialog(
  windowEntity: WindowEntity,
  hostId: HostId? = null,
  initialFileAddress: FileAddress? = lastOpenedDir()?.takeIf { hostId == null || it.hostId == hostId },
  underSharedRootsOnly: Boolean = false,
  onCancel: () -> Unit = {},
  onConfirm: suspend (FileAddress, suspend (ValidationError) -> Unit) -> ConfirmDialogCommand,
) {
  if (shouldUseNativeFileDialog(hostId = (initialFileAddress?.hostId ?: hostId))) {
    // The native dialog only passes an address, so the two-argument callback is adapted here by
    // supplying an error handler.
    return showNativeOpenDialog(
      windowEntity = windowEntity,
      allowFile = false,
      allowFolder = true,
      initialFileAddress = initialFileAddress,
      title = "Select Folder",
      confirmButtonLabel = "Select Folder",
      onCancel = onCancel,
      onConfirm = { fileAddress ->
        onConfirm.andSaveAddress()(fileAddress) { validationError ->
          change {
            // A ValidationError from the callback becomes an error notification, created inside a
            // change block.
            createErrorNotification(validationError.message)
          }
        }
      }
    )
  }
  FleetCustomFileChooserEntity.all().firstOrNull { descriptor ->
    descriptor.chooser.showSelectFolderDialog(windowEntity, initialFileAddress, hostId, underSharedRootsOnly, onCancel, onConfirm.andSaveAddress())
  }
}

/**
 * Follows the same native-or-custom choice as showSelectFolderDialog, with initialFilename
 * prefilled in either dialog.
 */
suspend fun showSaveFileDialog(
  windowEntity: WindowEntity,
  hostId: HostId? = null,
  initialFileAddress: FileAddress? = lastOpenedDir()?.takeIf { hostId == null || it.hostId == hostId },
  initialFilename: String,
  onCancel: () -> Unit = {},
  onConfirm: suspend (FileAddress, suspend (ValidationError) -> Unit) -> ConfirmDialogCommand,
) {
  if (shouldUseNativeFileDialog(hostId = (initialFileAddress?.hostId ?: hostId))) {
    return showNativeSaveDialog(
      windowEntity = windowEntity,
      initialFileAddress = initialFileAddress,
      initialFilename = initialFilename,
      title = "Save File",
      onCancel = onCancel,
      onConfirm = { fileAddress ->
        onConfirm.andSaveAddress()(fileAddress) { validationError ->
          change {
            createErrorNotification(validationError.message)
          }
        }
      }
    )
  }
  FleetCustomFileChooserEntity.all().firstOrNull {
    it.chooser.showFileSaveDialog(windowEntity, initialFileAddress, hostId, initialFilename, onCancel, onConfirm.andSaveAddress())
  }
}

/**
 * True only when the setting is on, test mode is off, and the host is the local services host, the
 * application host, or null while the current workspace is local.
 */
private fun shouldUseNativeFileDialog(hostId: HostId?) =
  (queryFrontendSettings(FleetFrontendSettingsKeys.useSystemFileDialog)
   && (hostId == applicationIfAny()?.localServicesHostId || hostId == applicationIfAny()?.hostId || (hostId == null && currentWorkspaceIsLocal()))
   && !isFleetTestMode())

private suspend fun showNativeOpenDialog(
  windowEntity: WindowEntity,
  allowFile: Boolean = true,
  allowFolder: Boolean = true,
  initialFileAddress: FileAddress? = null,
  initialFilename: String? = null,
  fileFilter: ((type: String, description: String) -> Boolean)? = null,
  title: String? = null,
  confirmButtonLabel: String? = null,
  onCancel: () -> Unit = {},
  onConfirm: suspend (FileAddress) -> ConfirmDialogCommand,
) {
  // A non-local initial address gives no starting path, so the native dialog opens at its own
  // default location.
  var initialPath: String? = initialFileAddress?.takeIf { it.isOnLocalMachine() }?.path?.joinToString()
  while (true) {
    // The window is looked up again on each iteration; single throws if zero or several windows
    // match the entity id.
    val window = coroutineContext.windowManager.windows.single { it.windowId == windowEntity.id }
    // The native dialog call is run on the Main dispatcher; a null result means the user
    // cancelled.
    val file = withContext(Dispatchers.Main) {
      showOpenDialog(
        parent = window,
        allowFile = allowFile,
        allowFolder = allowFolder,
        initialPath = initialPath,
        initialFilename = initialFilename,
        fileFilter = fileFilter,
        title = title,
        confirmButtonLabel = confirmButtonLabel
      )
    }
    if (file == null) {
      onCancel()
      break
    }
    // If the callback asks to keep the dialog open, the next dialog starts from the path just
    // chosen.
    initialPath = file
    // The chosen string is turned into a FileAddress on a local host; see parseLocalPath.
    val fileAddress = parseLocalPath(file, initialFileAddress)

    val res = onConfirm(fileAddress)
    // The dialog keeps reopening until the callback returns something other than KEEP_OPEN.
    if (res != ConfirmDialogCommand.KEEP_OPEN) {
      break
    }
  }

  // The window may be gone after the dialog or the callback, so bringing it to the front is
  // skipped in that case.
  if (!exists(windowEntity)) {
    return
  }
  bringWindowToFront(windowEntity, windowManager())
}

/**
 * Runs the same reopen loop as showNativeOpenDialog, but with the native save dialog and no
 * file/folder flags.
 */
private suspend fun showNativeSaveDialog(
  windowEntity: WindowEntity,
  initialFileAddress: FileAddress? = null,
  initialFilename: String? = null,
  fileFilter: ((type: String, description: String) -> Boolean)? = null,
  title: String? = null,
  confirmButtonLabel: String? = null,
  onCancel: () -> Unit = {},
  onConfirm: suspend (FileAddress) -> ConfirmDialogCommand,
) {
  var initialPath: String? = initialFileAddress?.takeIf { it.isOnLocalMachine() }?.path?.joinToString()
  while (true) {
    val window = coroutineContext.windowManager.windows.single { it.windowId == windowEntity.id }
    val file = withContext(Dispatchers.Main) {
      showSaveDialog(
        parent = window,
        initialPath = initialPath,
        initialFilename = initialFilename,
        fileFilter = fileFilter,
        title = title,
        confirmButtonLabel = confirmButtonLabel
      )
    }
    if (file == null) {
      onCancel()
      break
    }
    initialPath = file
    val fileAddress = parseLocalPath(file, initialFileAddress)

    val res = onConfirm(fileAddress)
    if (res != ConfirmDialogCommand.KEEP_OPEN) {
      break
    }
  }

  if (!exists(windowEntity)) {
    return
  }
  bringWindowToFront(windowEntity, windowManager())
}

/**
 * Picks the host for the chosen path: the initial address's host if that address is local, else
 * the application host for a local workspace, else the local services host. The path is parsed
 * with the local OS rules.
 */
private fun parseLocalPath(
  file: String,
  initialFileAddress: FileAddress?,
): FileAddress {
  val hostId = when {
    initialFileAddress != null && initialFileAddress.isOnLocalMachine() -> initialFileAddress.hostId
    currentWorkspaceIsLocal() -> application.hostId
    else -> application.localServicesHostId
  }
  return FileAddress(hostId, ProtocolPath.of(file, Os.local()))
}

/**
 * Records the address before the wrapped callback runs, so it is stored even when the callback
 * reports a validation error or returns KEEP_OPEN.
 */
private fun (suspend (FileAddress, suspend (ValidationError) -> Unit) -> ConfirmDialogCommand).andSaveAddress(): suspend (FileAddress, suspend (ValidationError) -> Unit) -> ConfirmDialogCommand {
  return { fileAddress, onError ->
    updateLastAddress(fileAddress)
    invoke(fileAddress, onError)
  }
}

/**
 * Single-argument form of the wrapper above, used by showOpenDialog.
 */
private fun (suspend (FileAddress) -> ConfirmDialogCommand).andSaveAddress(): suspend (FileAddress) -> ConfirmDialogCommand {
  return { fileAddress ->
    updateLastAddress(fileAddress)
    invoke(fileAddress)
  }
}

private fun lastOpenedDir(): FileAddress? {
  // Only the first entity is read; updateLastAddress reuses that same entity instead of adding
  // another.
  return LastProjectDirEntity.all().firstOrNull()?.address
}

private suspend fun updateLastAddress(file: FileAddress) {
  // Addresses on localHostId are never recorded.
  if (file.hostId != localHostId) {
    // The existing entity is looked up before the change block, which then either creates it or
    // updates it.
    val lastProjectDirEntity = LastProjectDirEntity.all().firstOrNull()
    change {
      // Stores the parent of the chosen address; if parent returns null, nothing is written.
      parent(file)?.let { parentAddress ->
        shared {
          if (lastProjectDirEntity == null) {
            // A newly created entity gets the workspace DB storage key through
            // Durable.storageKeyAttr.
            new(LastProjectDirEntity) {
              set(LastProjectDirEntity.addressAttr, parentAddress)
              set(Durable.storageKeyAttr, workspaceDbStorageKey)
            }
          }
          else {
            lastProjectDirEntity.address = parentAddress
          }
        }
      }
    }
  }
}
