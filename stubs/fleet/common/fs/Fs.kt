// Stand-in for fleet.common.fs: shared workspace roots and home-relative display of paths.
package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.common.topology.Filesystem

data class SharedWorkspaceRootEntity(override val eid: EID) : Entity

fun collapseUserHomeIfConnected(address: FileAddress): String {
  val home = Filesystem.lookup(address.hostId)?.userHome
  val path = address.path.joinToString()
  return if (home != null && address.path.startsWith(home)) "~" + path.removePrefix(home.joinToString()) else path
}
