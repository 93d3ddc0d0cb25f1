/*
 * Settings location: one workspace root, the local side or the host.
 */
package fleet.frontend.settings

import fleet.common.fs.SharedWorkspaceRootEntity

sealed class Location {
  class Workspace(val rootEntity: SharedWorkspaceRootEntity) : Location() {
    /**
     * Workspaces compare equal, and hash alike, exactly when their rootEntity matches.
     */
    override fun equals(other: Any?): Boolean = other is Workspace && other.rootEntity == rootEntity

    override fun hashCode(): Int = rootEntity.hashCode() * 31
  }

  data object Local : Location()

  data object Host : Location()
}
