/*
 * Mirrors recent workspaces and open-workspace customizers as kernel entities, and opens incoming
 * addresses in the current workspace. openFilesInWorkspace checks each address on its own host.
 * Directories become workspace roots, and anything else is opened in a view with focus requested.
 */
package fleet.frontend.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.api.WorkspaceId
import fleet.api.fileAttributesOrNull
import fleet.common.topology.Filesystem
import fleet.common.workspaceRootService
import fleet.dock.api.ShipId
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.OpenWorkspaceCustomizer
import fleet.frontend.navigation.navigate
import fleet.kernel.plugins.ContributionScope

/** A recent or running ship, mirrored from the dock for the Recent Workspaces list. */
data class RecentWorkspace(override val eid: EID) : Entity {
  val workspaceId: WorkspaceId by workspaceIdAttr
  val name: String? by nameAttr
  val originalName: String by originalNameAttr
  val locations: List<String> by locationsAttr
  val remoteStatus: WorkspaceRemoteStatus? by remoteStatusAttr
  val shipId: ShipId by shipIdAttr

  companion object : EntityType<RecentWorkspace>(RecentWorkspace::class, ::RecentWorkspace) {
    /**
     * Every attribute is transient and held in memory only; six of them are exposed as properties,
     * and the rest are reachable through the attribute objects.
     */
    val workspaceIdAttr = requiredTransient<WorkspaceId>("workspaceId")
    val nameAttr = optionalTransient<String>("name")
    val originalNameAttr = requiredTransient<String>("originalName")
    val locationsAttr = requiredTransient<List<String>>("locations")
    val scratchNamesAttr = requiredTransient<List<String>>("scratchNames")
    val loadedDateAttr = requiredTransient<Long>("loadedDate")
    val runningAttr = requiredTransient<Boolean>("running")
    val remoteStatusAttr = optionalTransient<WorkspaceRemoteStatus>("remoteStatus")
    val hiddenFromSystemDockAttr = requiredTransient<Boolean>("hiddenFromSystemDock")
    val shipIdAttr = requiredTransient<ShipId>("shipId")
    val metaAttr = requiredTransient<Map<String, String>>("meta")
  }
}

data class OpenWorkspaceCustomizerEntity(override val eid: EID) : Entity {
  val customizer: OpenWorkspaceCustomizer by customizerAttr

  companion object : EntityType<OpenWorkspaceCustomizerEntity>(OpenWorkspaceCustomizerEntity::class, ::OpenWorkspaceCustomizerEntity) {
    val customizerAttr = requiredTransient<OpenWorkspaceCustomizer>("customizer")
  }
}

fun ContributionScope.openWorkspaceCustomizer(customizer: OpenWorkspaceCustomizer) {
  new(OpenWorkspaceCustomizerEntity) { it[OpenWorkspaceCustomizerEntity.customizerAttr] = customizer }
}

/** Opens the addresses in the current workspace: folders become roots, files open at the given offset. */
suspend fun openFilesInWorkspace(files: List<Pair<FileAddress, Long?>>) {
  // Addresses are handled one at a time in list order, each navigate finishing before the next
  // starts.
  for ((address, offset) in files) {
    // An unknown host or missing attributes count as not a directory, so such an address still
    // reaches navigate, which opens a view without a document when the text cannot be read.
    if (Filesystem.lookup(address.hostId)?.fileAttributesOrNull(address.path)?.isDirectory == true) {
      // When no workspace root service is available, the folder is not added and no error is
      // raised.
      workspaceRootService()?.addWorkspaceRoot(address)
    }
    else {
      navigate(address, offset, ShowOpts(requestFocus = true))
    }
  }
}
