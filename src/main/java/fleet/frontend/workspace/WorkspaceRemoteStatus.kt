/*
 * Holds a workspace's remote supervisor details; displayName gives "sup: host", or just "sup" when
 * hostName is null.
 */
package fleet.frontend.workspace

import fleet.dock.connectors.SupervisedShipParams

data class WorkspaceRemoteStatus(
  val supervisorName: String,
  val hostName: String?,
  val supervisedShipParams: SupervisedShipParams,
) {
  fun displayName(): String {
    return buildString {
      append(supervisorName)
      if(hostName != null) {
        append(": ")
        append(hostName)
      }
    }
  }
}
