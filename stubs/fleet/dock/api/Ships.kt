// Stand-in for fleet.dock.api: ships (workspaces) as the dock records them; it starts no processes.
package fleet.dock.api

import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.SupervisedShipParams
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

@Serializable
data class ShipId(val id: String)

data class ShipType(val name: String)

class ShipDescriptor(val meta: Map<String, String>)

data class ShipRoot(val path: String)

data class ShipState(
  val workspaceId: String? = null,
  val roots: List<ShipRoot> = emptyList(),
  val openFiles: List<String> = emptyList(),
  val name: String? = null,
  val scratchNames: Collection<String> = emptyList(),
  val lastLoadedTime: Long = System.currentTimeMillis(),
  val isPersistent: Boolean = false,
  val hiddenFromSystemDock: Boolean = false,
  val supervisedShipParams: SupervisedShipParams? = null,
  val supervisorName: String? = null,
  val hostName: String? = null,
)

data class RecentShipInfo(val shipType: ShipType, val shipState: ShipState, val meta: Map<String, String>)

class Ship(val id: ShipId, val state: ShipState, val parameters: TransientShipParameters = TransientShipParameters()) {
  val performed = mutableListOf<String>()

  fun perform(action: String) {
    performed += action
    println("ship ${id.id}: $action")
  }
}

class ShipHandle(private val ship: Deferred<Ship>) {
  suspend fun await(): Ship = ship.await()

  @OptIn(ExperimentalCoroutinesApi::class)
  fun shipIfCompleted(): Ship? = ship.takeIf { it.isCompleted }?.getCompleted()
}

data class TransientShipParameters(
  val startReason: LocalWorkspaceParams.ShipStartReason? = null,
  val windowIdToReuse: Long? = null,
) {
  companion object
}

class ShipScope : AbstractCoroutineContextElement(Key) {
  val ships = MutableStateFlow(emptyMap<ShipId, ShipHandle>())

  companion object Key : CoroutineContext.Key<ShipScope> {
    suspend fun fromContext(): ShipScope = currentCoroutineContext()[Key] ?: error("no ShipScope in context")
  }
}

class RecentShips : AbstractCoroutineContextElement(Key) {
  val state = MutableStateFlow(emptyMap<ShipId, RecentShipInfo>())

  fun update(shipId: ShipId, f: (RecentShipInfo?) -> RecentShipInfo?) = state.update { ships ->
    f(ships[shipId])?.let { ships + (shipId to it) } ?: (ships - shipId)
  }

  companion object Key : CoroutineContext.Key<RecentShips> {
    suspend fun fromContext(): RecentShips = currentCoroutineContext()[Key] ?: error("no RecentShips in context")
  }
}

class DockPaths : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<DockPaths> {
    suspend fun fromContext(): DockPaths = currentCoroutineContext()[Key] ?: error("no DockPaths in context")
  }
}
