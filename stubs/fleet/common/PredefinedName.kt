// Stand-in for fleet.common: a workspace's name before any rename, taken from its ship state.
package fleet.common

import fleet.dock.api.ShipState
import java.nio.file.Path

val ShipState.predefinedName: String
  get() = (roots.firstOrNull()?.path ?: openFiles.firstOrNull())?.let { Path.of(it).fileName?.toString() } ?: "Workspace"
