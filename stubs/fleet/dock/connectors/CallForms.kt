// Stand-in for fleet.dock.connectors: the plain-call forms whose JVM names clash with the extensions in Connectors.kt.
package fleet.dock.connectors

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import kotlin.coroutines.CoroutineContext

fun CoroutineContext.getSupervisorShipType(): ShipType = dock.supervisorShipType

fun CoroutineContext.getDefaultShipDescriptor(): ShipDescriptor = dock.defaultShipDescriptor

fun withStartReason(params: TransientShipParameters, reason: LocalWorkspaceParams.ShipStartReason) = params.withStartReason(reason)

fun withWindowIdToReuse(parameters: TransientShipParameters, windowIdToReuse: Long?) = parameters.withWindowIdToReuse(windowIdToReuse)
