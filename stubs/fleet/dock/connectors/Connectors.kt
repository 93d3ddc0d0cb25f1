// Stand-in for fleet.dock.connectors: opening and recovering local workspaces by recording them as running ships.
package fleet.dock.connectors

import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipRoot
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.update
import java.util.UUID
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.Path
import kotlin.io.path.exists

data class LocalWorkspaceParams(val paths: List<String>) {
  enum class ShipStartReason { UserAction }
}

class OpenLocalWorkspaceResult(val type: Type, val shipHandle: ShipHandle) {
  enum class Type { Running, Started }
}

sealed class ShipAvailability {
  data class Unavailable(val message: String? = null, val details: String? = null) : ShipAvailability()
}

class SupervisedShipParams

class Dock(
  val defaultShipType: ShipType,
  val supervisorShipType: ShipType,
  val defaultShipDescriptor: ShipDescriptor,
) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<Dock>
}

internal val CoroutineContext.dock: Dock get() = this[Dock] ?: error("no Dock in context")

val CoroutineContext.defaultShipType: ShipType get() = dock.defaultShipType

val CoroutineContext.supervisorShipType: ShipType get() = dock.supervisorShipType

val CoroutineContext.defaultShipDescriptor: ShipDescriptor get() = dock.defaultShipDescriptor

class RuntimeInfo : AbstractCoroutineContextElement(runtimeInfo) {
  val value = mapOf("version" to System.getProperty("java.version"), "vendor" to System.getProperty("java.vendor"))
}

val runtimeInfo = object : CoroutineContext.Key<RuntimeInfo> {}

val supervisorShipId = ShipId("supervisor")

fun TransientShipParameters.Companion.empty() = TransientShipParameters()

fun TransientShipParameters.withStartReason(reason: LocalWorkspaceParams.ShipStartReason) = copy(startReason = reason)

fun TransientShipParameters.withWindowIdToReuse(windowIdToReuse: Long?) = copy(windowIdToReuse = windowIdToReuse)

suspend fun ShipScope.processOpenLocalWorkspaceRequest(
  recentShips: RecentShips,
  dockPaths: DockPaths,
  params: LocalWorkspaceParams,
  transientParameters: TransientShipParameters,
  defaultShipDescriptor: ShipDescriptor,
  extra: Map<String, String>,
  defaultShipType: ShipType,
  supervisorShipType: ShipType,
): OpenLocalWorkspaceResult {
  recentShips.state.value.entries.find { (_, info) -> info.shipState.roots.map { it.path } == params.paths }?.let { (id, info) ->
    val running = ships.value[id] ?: return OpenLocalWorkspaceResult(OpenLocalWorkspaceResult.Type.Started, start(id, info.shipState, transientParameters))
    return OpenLocalWorkspaceResult(OpenLocalWorkspaceResult.Type.Running, running)
  }
  val id = ShipId(UUID.randomUUID().toString())
  val state = ShipState(workspaceId = UUID.randomUUID().toString(), roots = params.paths.map(::ShipRoot))
  recentShips.update(id) { RecentShipInfo(defaultShipType, state, defaultShipDescriptor.meta + extra) }
  return OpenLocalWorkspaceResult(OpenLocalWorkspaceResult.Type.Started, start(id, state, transientParameters))
}

fun ShipScope.recoverShip(
  shipId: ShipId,
  shipInfo: RecentShipInfo,
  transientShipParameters: TransientShipParameters,
  supervisorShipType: ShipType,
  defaultShipDescriptor: ShipDescriptor,
): Deferred<ShipHandle> {
  val missing = shipInfo.shipState.roots.filterNot { Path(it.path).exists() }
  return if (missing.isEmpty()) CompletableDeferred(start(shipId, shipInfo.shipState, transientShipParameters))
  else CompletableDeferred<ShipHandle>().apply { completeExceptionally(IllegalStateException("workspace roots not found: $missing")) }
}

private fun ShipScope.start(id: ShipId, state: ShipState, parameters: TransientShipParameters): ShipHandle {
  println("ship ${id.id}: start ${state.roots.joinToString { it.path }}" + (parameters.windowIdToReuse?.let { " in window $it" } ?: ""))
  return ShipHandle(CompletableDeferred(Ship(id, state, parameters))).also { handle -> ships.update { it + (id to handle) } }
}

suspend fun ShipScope.awaitFrontend(workspaceUid: String): Ship? =
  ships.value.values.map { it.await() }.find { it.state.workspaceId == workspaceUid }

fun focus(ship: Ship) = ship.perform("focus")
