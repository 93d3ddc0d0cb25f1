/*
 * Checks how recent workspaces follow two inputs, the recent-ships state flow and the dock's map
 * of running ships, inside runFrontend's before block. Each test writes entries through recents or
 * ShipScope and then polls RecentWorkspace.all() with ids or ws under a ten-second limit, rather
 * than reading it right after the write. The cases cover which entries are listed, names, paths
 * and remote status, removal, and what open does for each kind of ship and to the given window.
 */
package fleet.frontend.workspace

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.dock.api.*
import fleet.dock.connectors.LocalWorkspaceParams.ShipStartReason.UserAction
import fleet.dock.connectors.SupervisedShipParams
import fleet.frontend.FrontendEntity
import fleet.frontend.application
import fleet.frontend.layout.WindowEntity
import fleet.frontend.runFrontend
import fleet.kernel.change
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlin.test.*

class RecentWorkspaceTest {
  // One shared instance, so the ship states and the WorkspaceRemoteStatus checked after
  // runFrontend hold the same params value.
  private val sv = SupervisedShipParams()

  // Writes back a copy of the current map with the entries added, so an id already present is
  // replaced. Each entry gets the given type, "workspace" by default, and metadata mapping "m" to
  // its id.
  private suspend fun recents(vararg ships: Pair<String, ShipState>, type: String = "workspace") =
    RecentShips.fromContext().state.value.let { old ->
      RecentShips.fromContext().state.value = old + ships.associate { (id, s) -> ShipId(id) to RecentShipInfo(ShipType(type), s, mapOf("m" to id)) }
    }

  // Past ten seconds withTimeout throws, which fails the test instead of hanging it.
  private suspend fun ws(id: String) = withTimeout(10_000) { waitForNotNull { RecentWorkspace.all().find { it.shipId.id == id } } }

  // getValue throws NoSuchElementException when the dock's map has no ship with that id, so call
  // it only after the ship should have started.
  private suspend fun ship(id: String) = ShipScope.fromContext().ships.value.getValue(ShipId(id)).await()

  // Compares as sets, so argument order and repeats do not matter, but an extra or missing id
  // keeps it waiting.
  private suspend fun ids(vararg ids: String) = withTimeout(10_000) { waitFor { RecentWorkspace.all().map { it.shipId.id }.toSet() == ids.toSet() } }

  @Test
  fun `the worker mirrors the dock's ships and rebuilds on every change`() {
    // Only a, which is persistent, and e, which is running, are expected. b, c, the id
    // "supervisor" and the supervisor-type d are left out. Emptying ShipScope should drop e, and
    // s, unlike d, carries supervisedShipParams and should join. For a, originalName is expected
    // to be b, the last segment of the first root, and the tooltip should list /r/a before /r/b.
    runFrontend("", before = {
      ShipScope.fromContext().ships.value = mapOf(ShipId("e") to ShipHandle(CompletableDeferred(Ship(ShipId("e"), ShipState("we")))))
      recents("d" to ShipState("wd", isPersistent = true), type = "supervisor")
      recents("a" to ShipState("wa", listOf(ShipRoot("/r/b"), ShipRoot("/r/a")), name = "N", isPersistent = true, supervisorName = "sv", hostName = "h", supervisedShipParams = sv),
              "e" to ShipState("we", openFiles = listOf("/f")), "b" to ShipState("wb"), "c" to ShipState(isPersistent = true),
              "supervisor" to ShipState("ws", isPersistent = true))
      ids("a", "e")
      val a = ws("a")
      assertEquals(listOf("N", "b", "/r/a, /r/b", "sv: h"), listOf(a.name, a.originalName, a.tooltip(), a.remoteStatus?.displayName()))
      assertEquals(listOf("/f"), ws("e").locations)
      assertEquals(setOf(ws("e")), entities(RecentWorkspace.runningAttr, true))
      ShipScope.fromContext().ships.value = emptyMap()
      ids("a")
      recents("s" to ShipState("ws2", isPersistent = true, supervisedShipParams = sv), type = "supervisor")
      ids("a", "s")
    })
    // With no host name, only the supervisor name is expected, with no colon.
    assertEquals("sv", WorkspaceRemoteStatus("sv", null, sv).displayName())
  }

  @Test
  fun `names, paths and removal`() {
    val home = System.getProperty("user.home")
    // home comes from the JVM, so $home/x is expected to shorten to ~/x while rel stays as is. An
    // empty name should count as not renamed.
    runFrontend("", before = {
      recents("t" to ShipState("wt", listOf(ShipRoot("rel"), ShipRoot("$home/x")), name = "", isPersistent = true),
              "u" to ShipState("wu", name = "U", isPersistent = true))
      val t = ws("t")
      assertEquals(listOf("~/x, rel", "", false), listOf(t.shortPathOrName(), t.displayName, t.isRenamed()))
      assertEquals(listOf("U", true), ws("u").let { listOf(it.shortPathOrName(), it.isRenamed()) })
      t.removeFromRecents()
      ids("u")
    })
  }

  @Test
  fun `open from a workspace without roots`() {
    // The running r is expected to be focused only. g has its entry cleared first, so opening it
    // starts no ship. A missing root throws. Opening s should reuse the window, which is then
    // expected to be gone, so its id is read first.
    runFrontend("", before = { window ->
      ShipScope.fromContext().ships.value = mapOf(ShipId("r") to ShipHandle(CompletableDeferred(Ship(ShipId("r"), ShipState("wr")))))
      recents("r" to ShipState("wr"), "g" to ShipState("wg", isPersistent = true), "s" to ShipState("ws", isPersistent = true),
              "f" to ShipState("wf", listOf(ShipRoot("/no/such/root")), isPersistent = true))
      ws("r").open(window.id)
      assertEquals(listOf("focus"), ship("r").performed)
      ws("g").also { RecentShips.fromContext().update(it.shipId) { null } }.open(window.id)
      assertEquals(setOf("r"), ShipScope.fromContext().ships.value.keys.map { it.id }.toSet())
      assertFailsWith<IllegalStateException> { ws("f").open(window.id) }
      assertFalse(window.expectingToBeReused)
      val id = window.id
      ws("s").open(id)
      assertEquals(TransientShipParameters(UserAction, id), ship("s").parameters)
      assertEquals(listOf("focus"), ship("s").performed)
      assertFalse(window.exists())
    })
  }

  @Test
  fun `open from a workspace with roots and from a supervisor`() {
    // With a temporary root open, n is expected to start without a window to reuse. After
    // SupervisorAttr is set, p should reuse the window, which still exists, and opening q should
    // leave no window.
    runFrontend("", listOf(Files.createTempDirectory("root").toString()), before = { window ->
      recents("n" to ShipState("wn", isPersistent = true), "p" to ShipState("wp", isPersistent = true, supervisorName = "sv", supervisedShipParams = sv),
              "q" to ShipState("wq", isPersistent = true))
      ws("n").open(window.id)
      assertEquals(TransientShipParameters(UserAction), ship("n").parameters)
      change { application[FrontendEntity.SupervisorAttr] = true }
      ws("p").open(window.id)
      assertEquals(window.id, ship("p").parameters.windowIdToReuse)
      assertEquals(listOf(true, false), listOf(window.exists(), window.expectingToBeReused))
      ws("q").open(window.id)
      assertEquals(emptySet(), WindowEntity.all())
    })
  }
}
