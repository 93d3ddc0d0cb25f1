/*
 * Defines the in-app file chooser contract and a console implementation, and stores the chooser to
 * use in an entity. Each of InAppFileChooser's three dialogs calls choose with its own confirm
 * check. choose keeps prompting on the window manager's input, turns each typed line into an
 * address and passes it, with its attributes, to the check. A check that returns KEEP_OPEN, as
 * refuse always does after printing its message, keeps the loop going. Any other answer ends the
 * dialog, and an empty line or the end of input cancels it.
 */
package fleet.frontend.fsd.chooser

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.api.FileAttributes
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.fileAttributesOrNull
import fleet.api.parent
import fleet.common.WorkspaceRootEntity
import fleet.common.topology.Filesystem
import fleet.frontend.application
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.WindowEntity
import fleet.frontend.util.ValidationError
import noria.windowManagement.extensions.windowManager

data class FleetCustomFileChooserEntity(override val eid: EID) : Entity {
  val chooser: FleetCustomFileChooser by chooserAttr

  companion object : EntityType<FleetCustomFileChooserEntity>(FleetCustomFileChooserEntity::class, ::FleetCustomFileChooserEntity) {
    val chooserAttr = requiredTransient<FleetCustomFileChooser>("chooser")
  }
}

/** An in-app file browser; each method returns true when it handled the request. */
interface FleetCustomFileChooser {
  suspend fun showOpenDialog(
    window: WindowEntity, initialFileAddress: FileAddress?, hostId: HostId?, allowFile: Boolean, allowFolder: Boolean,
    onConfirm: suspend (FileAddress) -> ConfirmDialogCommand,
  ): Boolean

  suspend fun showSelectFolderDialog(
    window: WindowEntity, initialFileAddress: FileAddress?, hostId: HostId?, underSharedRootsOnly: Boolean, onCancel: () -> Unit,
    onConfirm: suspend (FileAddress, suspend (ValidationError) -> Unit) -> ConfirmDialogCommand,
  ): Boolean

  suspend fun showFileSaveDialog(
    window: WindowEntity, initialFileAddress: FileAddress?, hostId: HostId?, initialFilename: String, onCancel: () -> Unit,
    onConfirm: suspend (FileAddress, suspend (ValidationError) -> Unit) -> ConfirmDialogCommand,
  ): Boolean
}

/** The program's own chooser: asks for a path on the window manager's input and checks it on the host's filesystem. */
object InAppFileChooser : FleetCustomFileChooser {
  private suspend fun choose(
    window: WindowEntity, title: String, initialFileAddress: FileAddress?, hostId: HostId?, onCancel: () -> Unit,
    confirm: suspend (FileAddress, FileAttributes?, suspend (ValidationError) -> Unit) -> ConfirmDialogCommand,
  ): Boolean {
    val windowManager = windowManager()
    // The host comes from hostId, then from the initial address, then from the app's own host;
    // when no filesystem serves it, false leaves the request unhandled.
    val host = hostId ?: initialFileAddress?.hostId ?: application.hostId
    val filesystem = Filesystem.lookup(host) ?: return false
    // Without an initial address the prompt starts in the user's home folder.
    var folder = initialFileAddress?.path ?: filesystem.userHome
    val showError: suspend (ValidationError) -> Unit = { windowManager.println(it.message) }
    while (true) {
      windowManager.println("[window ${window.id}] $title (in ${folder.joinToString()}):")
      // A blank line, or null at the end of input, leaves the loop and goes on to onCancel.
      val line = windowManager.readLine()?.trim()?.takeIf { it.isNotEmpty() } ?: break
      // When ProtocolPath.ofOrNull accepts the line, the line is used as given; when it returns
      // null, the line is taken as a child name of the current folder.
      val address = FileAddress(host, ProtocolPath.ofOrNull(line, Os.local()) ?: folder.resolveChild(line))
      val attributes = filesystem.fileAttributesOrNull(address.path)
      // Any command other than KEEP_OPEN counts as handled, and onCancel is not called then.
      if (confirm(address, attributes, showError) != ConfirmDialogCommand.KEEP_OPEN) return true
      // After a refusal the prompt moves to the typed folder, or to the parent of a typed file or
      // missing path; a path with no parent is kept as it is.
      folder = if (attributes?.isDirectory == true) address.path else parent(address)?.path ?: address.path
    }
    // Reached only by a blank line or the end of input, so a cancel also returns true.
    onCancel()
    return true
  }

  private suspend fun refuse(message: String, showError: suspend (ValidationError) -> Unit): ConfirmDialogCommand {
    showError(ValidationError(message))
    return ConfirmDialogCommand.KEEP_OPEN
  }

  override suspend fun showOpenDialog(
    window: WindowEntity, initialFileAddress: FileAddress?, hostId: HostId?, allowFile: Boolean, allowFolder: Boolean,
    onConfirm: suspend (FileAddress) -> ConfirmDialogCommand,
  ): Boolean = choose(window, "Open", initialFileAddress, hostId, {}) { address, attributes, showError ->
    when {
      // A missing path is refused before its kind is checked.
      attributes == null -> refuse("${address.path.joinToString()} does not exist", showError)
      // The rule is picked by kind: a directory is refused unless allowFolder is set, a file
      // unless allowFile is set; with both false, every existing path is refused.
      if (attributes.isDirectory) !allowFolder else !allowFile -> refuse("${address.path.joinToString()} cannot be opened here", showError)
      else -> onConfirm(address)
    }
  }

  override suspend fun showSelectFolderDialog(
    window: WindowEntity, initialFileAddress: FileAddress?, hostId: HostId?, underSharedRootsOnly: Boolean, onCancel: () -> Unit,
    onConfirm: suspend (FileAddress, suspend (ValidationError) -> Unit) -> ConfirmDialogCommand,
  ): Boolean = choose(window, "Select Folder", initialFileAddress, hostId, onCancel) { address, attributes, showError ->
    when {
      // A missing path also counts as not a folder.
      attributes?.isDirectory != true -> refuse("${address.path.joinToString()} is not a folder", showError)
      // Accepted when the path starts with some root's path; with no roots, none() is true, so
      // every folder is refused while underSharedRootsOnly is set.
      underSharedRootsOnly && WorkspaceRootEntity.all().none { address.path.startsWith(it.address.path) } ->
        refuse("${address.path.joinToString()} is not under a workspace root", showError)
      else -> onConfirm(address, showError)
    }
  }

  override suspend fun showFileSaveDialog(
    window: WindowEntity, initialFileAddress: FileAddress?, hostId: HostId?, initialFilename: String, onCancel: () -> Unit,
    onConfirm: suspend (FileAddress, suspend (ValidationError) -> Unit) -> ConfirmDialogCommand,
  ): Boolean = choose(window, "Save File as $initialFilename", initialFileAddress, hostId, onCancel) { address, attributes, showError ->
    val parent = parent(address)
    when {
      // An existing folder can't be the target; a missing path passes this check.
      attributes?.isDirectory == true -> refuse("${address.path.joinToString()} is a folder", showError)
      // The parent is checked on its own host's filesystem; a root path has no parent and is
      // always refused.
      parent == null || Filesystem.lookup(parent.hostId)?.fileAttributesOrNull(parent.path)?.isDirectory != true ->
        refuse("The folder of ${address.path.joinToString()} does not exist", showError)
      else -> onConfirm(address, showError)
    }
  }
}
