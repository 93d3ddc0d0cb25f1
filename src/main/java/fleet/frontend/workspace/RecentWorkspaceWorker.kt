/*
 * Keeps the RecentWorkspace entities in step with the recent-ship state and the map of live ships.
 * The worker combines both flows and, on each emission, upserts one entity per recent ship, keyed
 * by workspace id, inside one change block. It then deletes every entity whose workspace id is not
 * held by a running or persistent ship other than the supervisor. Remote status is set only when
 * the ship state names a supervisor.
 */
package fleet.frontend.workspace

import fleet.api.WorkspaceId
import fleet.common.predefinedName
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.hiddenFromSystemDock
import fleet.dock.connectors.hostName
import fleet.dock.connectors.isPersistent
import fleet.dock.connectors.lastLoadedTime
import fleet.dock.connectors.name
import fleet.dock.connectors.openFiles
import fleet.dock.connectors.roots
import fleet.dock.connectors.scratchNames
import fleet.dock.connectors.supervisedShipParams
import fleet.dock.connectors.supervisorName
import fleet.dock.connectors.supervisorShipId
import fleet.dock.connectors.supervisorShipType
import fleet.dock.connectors.workspaceId
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import kotlinx.coroutines.flow.combine
import kotlin.coroutines.coroutineContext

/**
 * Observes the recent and running ships and saves them as an entity graph
 */
fun ContributionScope.recentWorkspaceWorker() {
  worker(::loadWorkspaces)
}

private suspend fun loadWorkspaces() {
  val supervisorShipType = coroutineContext.supervisorShipType
  val shipScope = ShipScope.fromContext()
  val recentShips = RecentShips.fromContext()
  // combine emits only once both flows have produced a value, then on every later change of
  // either, so the whole reconciliation below reruns each time.
  recentShips.state.combine(shipScope.ships) { recentWorkspaces, ships -> recentWorkspaces to ships }.collect { (recentWorkspaces, ships) ->
    change {
      // This set decides which workspaces survive the delete sweep at the end.
      val runningOrPersistent = recentWorkspaces.filter { (shipId, shipInfo) ->
        (ships.containsKey(shipId) || shipInfo.shipState.isPersistent)
        && shipId != supervisorShipId
      }
      recentWorkspaces.forEach { (shipId, shipInfo) ->
        if (shipInfo.shipType == supervisorShipType && shipInfo.shipState.supervisedShipParams == null) return@forEach
        val workspaceId = WorkspaceId.fromString(shipInfo.shipState.workspaceId ?: return@forEach)
        // Roots win when non-empty, else open files are used; e.g. roots /b, /a become [/a, /b].
        val locations = (shipInfo.shipState.roots.takeIf { it.isNotEmpty() }?.map { it.path } ?: shipInfo.shipState.openFiles).sorted()
        RecentWorkspace.upsert(RecentWorkspace.workspaceIdAttr, workspaceId) {
          it.set(RecentWorkspace.nameAttr, shipInfo.shipState.name)
          it.set(RecentWorkspace.originalNameAttr, shipInfo.shipState.predefinedName)
          it.set(RecentWorkspace.locationsAttr, locations)
          it.set(RecentWorkspace.scratchNamesAttr, shipInfo.shipState.scratchNames.toList())
          it.set(RecentWorkspace.loadedDateAttr, shipInfo.shipState.lastLoadedTime)
          // Running means present in the live ship map, so this flips as ships start and stop.
          it.set(RecentWorkspace.runningAttr, ships.containsKey(shipId))
          it.set(RecentWorkspace.remoteStatusAttr, workspaceRemoteStatus(shipInfo))
          it.set(RecentWorkspace.hiddenFromSystemDockAttr, shipInfo.shipState.hiddenFromSystemDock)
          it.set(RecentWorkspace.shipIdAttr, shipId)
          it.set(RecentWorkspace.metaAttr, shipInfo.meta)
        }
      }

      // Ships that are neither running nor persistent were upserted above but are absent here, so
      // the loop below deletes them again in the same change.
      val aliveIds: Set<WorkspaceId> = runningOrPersistent
        .values.mapNotNull { shipInfo ->
          WorkspaceId.fromString(shipInfo.shipState.workspaceId ?: return@mapNotNull null)
        }.toSet()
      for (w in RecentWorkspace.all()) {
        if (!aliveIds.contains(w.workspaceId)) {
          delete(w)
        }
      }
    }
  }
}

private fun workspaceRemoteStatus(info: RecentShipInfo): WorkspaceRemoteStatus? {
  val supervisorName = info.shipState.supervisorName ?: return null
  val hostName = info.shipState.hostName
  // A ship state that names a supervisor must carry supervised params, or requireNotNull throws
  // IllegalArgumentException.
  val supervisedShipParams = requireNotNull(info.shipState.supervisedShipParams)
  return WorkspaceRemoteStatus(supervisorName, hostName, supervisedShipParams)
}
