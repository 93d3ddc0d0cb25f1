// Stand-in for fleet.dock.connectors: the ShipState accessors that callers import by name; ShipState's own members answer them.
@file:Suppress("EXTENSION_SHADOWED_BY_MEMBER")

package fleet.dock.connectors

import fleet.dock.api.ShipRoot
import fleet.dock.api.ShipState

val ShipState.isPersistent: Boolean get() = isPersistent
val ShipState.supervisedShipParams: SupervisedShipParams? get() = supervisedShipParams
val ShipState.workspaceId: String? get() = workspaceId
val ShipState.roots: List<ShipRoot> get() = roots
val ShipState.openFiles: List<String> get() = openFiles
val ShipState.name: String? get() = name
val ShipState.scratchNames: Collection<String> get() = scratchNames
val ShipState.lastLoadedTime: Long get() = lastLoadedTime
val ShipState.hiddenFromSystemDock: Boolean get() = hiddenFromSystemDock
val ShipState.supervisorName: String? get() = supervisorName
val ShipState.hostName: String? get() = hostName
