// Stand-in for fleet.common: the workspace's storage key and its roots, kept in the entity store.
package fleet.common

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.kernel.StorageKey
import fleet.kernel.change

val workspaceDbStorageKey: StorageKey = StorageKey("workspace")

data class WorkspaceRootEntity(override val eid: EID) : Entity {
  val address: FileAddress by addressAttr

  companion object : EntityType<WorkspaceRootEntity>(WorkspaceRootEntity::class, ::WorkspaceRootEntity) {
    val addressAttr = requiredValue("address", FileAddress.serializer())
  }
}

object WorkspaceRootService {
  suspend fun addWorkspaceRoot(address: FileAddress) {
    change { WorkspaceRootEntity.upsert(WorkspaceRootEntity.addressAttr, address) {} }
  }
}

fun workspaceRootService(): WorkspaceRootService? = WorkspaceRootService.takeIf { DbContext.isBound() }
