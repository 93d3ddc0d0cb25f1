/*
 * Extension helpers on RecentWorkspace build the labels shown to the user, drop a workspace from
 * the recent list and reopen it. open reads the latest ship info from RecentShips. If the ship is
 * already running, it focuses that ship's frontend. Otherwise it recovers the ship, possibly
 * reusing the window the request came from, then closes the current frontend or deletes the reused
 * window, and asks the ship to focus once it has fully loaded.
 */
package fleet.frontend.workspace

import com.jetbrains.rhizomedb.entities

import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.fs.collapseUserHomeIfConnected
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipScope
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.awaitFrontend
import fleet.dock.connectors.empty
import fleet.dock.connectors.focus
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.getSupervisorShipType
import fleet.dock.connectors.recoverShip
import fleet.dock.connectors.withStartReason
import fleet.dock.connectors.withWindowIdToReuse
import fleet.frontend.FrontendPlugin
import fleet.frontend.closeFrontend
import fleet.frontend.fsd.localFileAddress
import fleet.frontend.isSupervisor
import fleet.frontend.isWorkspaceWithoutRoots
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.deleteWindow
import fleet.frontend.layout.tryMarkWindowReused
import fleet.kernel.saga
import fleet.kernel.change
import fleet.kernel.plugins.findPluginScope
import fleet.util.async.catching

import kotlinx.coroutines.Deferred

import kotlin.coroutines.coroutineContext

internal fun RecentWorkspace.tooltip() = locations.joinToString(", ")

/**
 * Falls back to displayName when shortPath yields an empty string, for example when locations is
 * empty.
 */
internal fun RecentWorkspace.shortPathOrName() = shortPath().takeIf { it.isNotEmpty() }
                                                 ?: displayName

internal suspend fun RecentWorkspace.removeFromRecents(){
  // The update lambda ignores the current entry and yields null for shipId.
  RecentShips.fromContext().update(shipId) { null }
}

internal fun RecentWorkspace.shortPath(): String = locations.map {
  // A location that parses as a local ProtocolPath becomes a local file address with the user home
  // collapsed; any other location is kept as its raw string.
  ProtocolPath.ofOrNull(it, Os.local())?.let { localPath -> collapseUserHomeIfConnected(localFileAddress(localPath)) } ?: it
}.joinToString(", ")

internal val RecentWorkspace.displayName: String
  get() = name ?: originalName

/**
 * Only a non-null, non-empty name counts as renamed, while displayName still uses an empty name.
 */
internal fun RecentWorkspace.isRenamed(): Boolean = !name.isNullOrEmpty()

internal suspend fun RecentWorkspace.open(requestedFromWindow: Long? = null) {
  val shipScope = ShipScope.fromContext()
  // Nothing happens if RecentShips holds no info for this ship.
  val latestShipInfo = RecentShips.fromContext().state.value[shipId] ?: return
  when {
    //already opened
    shipScope
      .ships
      .value
      .containsKey(shipId) -> {
      // Focus only happens if awaitFrontend yields a frontend for this workspace.
      shipScope
        .awaitFrontend(workspaceId.uid)
        ?.let { focus(it) }
    }

    else -> {
      val windowIdToReuse: Long? =
        when {
          // A window is reused only for rootless or supervisor workspaces opened from a window; a
          // supervisor with supervised ship params passes the id through unmarked, and otherwise
          // tryMarkWindowReused decides.
          isWorkspaceWithoutRoots() || isSupervisor() ->
            requestedFromWindow?.let {
              if (remoteStatus?.supervisedShipParams != null && isSupervisor())
                it
              else
                tryMarkWindowReused(it)
            }
          else -> null
        }

      val recoverShipJob : Deferred<ShipHandle> =
        shipScope
          .recoverShip(
            shipId = shipId,
            shipInfo = latestShipInfo,
            transientShipParameters = TransientShipParameters
              .empty()
              .withStartReason(LocalWorkspaceParams.ShipStartReason.UserAction)
              .withWindowIdToReuse(windowIdToReuse),
            supervisorShipType = coroutineContext.getSupervisorShipType(),
            defaultShipDescriptor = coroutineContext.getDefaultShipDescriptor()
          )

      // Recovery is awaited here only when a window requested it; on failure the window's
      // expecting-reuse flag is cleared and the error is rethrown.
      if (requestedFromWindow != null) {
        catching {
          // The first await yields the ShipHandle and the second awaits the handle itself.
          recoverShipJob.await().await()
        }.exceptionOrNull()?.let { e ->
          change {
            windowIdToReuse?.let {
              val window = entities(WindowEntity.idAttr, it).singleOrNull()
              if (window != null) {
                window[WindowEntity.expectingToBeReusedAttr] = false
              }
            }
          }
          throw e
        }
      }

      when {
        // A rootless workspace closes the current frontend, while a supervisor deletes the reused
        // window if it still expects reuse.
        isWorkspaceWithoutRoots() ->
          shipScope.closeFrontend()
        isSupervisor() ->
          windowIdToReuse?.let { windowId ->
            entities(WindowEntity.idAttr, windowId)
              .firstOrNull { it.expectingToBeReused }
              ?.let { window ->
                findPluginScope(FrontendPlugin)
                  .saga(window) {
                    window.deleteWindow()
                  }.await()
              }
          }
      }

      // getCompleted throws while the job is still running, so catching turns that into null and
      // focus is skipped, which can happen when requestedFromWindow was null.
      catching { recoverShipJob.getCompleted() }
        .getOrNull()
        //make sure that ship is fully loaded
        ?.shipIfCompleted()
        ?.also { ship ->
          ship.perform("focus")
        }
    }
  }
}
