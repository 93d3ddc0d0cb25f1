/*
 * Puts a path on the app host for a local workspace, else on the local-services host.
 */
package fleet.frontend.fsd

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.frontend.application
import fleet.frontend.currentWorkspaceIsLocal

fun localFileAddress(path: ProtocolPath): FileAddress =
  FileAddress(if (currentWorkspaceIsLocal()) application.hostId else application.localServicesHostId, path)
