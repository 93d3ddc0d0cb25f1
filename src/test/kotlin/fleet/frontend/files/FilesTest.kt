/*
 * Runs file actions through runFrontend with scripted console input. It checks the views, file
 * contents on disk, workspace roots, ships and printed prompts they produce. Each input line
 * answers the next prompt in order, so the strings read as transcripts. Every instance makes a
 * temporary folder holding a.txt with "hi" and a sub folder. Test mode is switched on at
 * construction, and both mode properties are cleared after each test.
 */
package fleet.frontend.files

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.WorkspaceRootEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.ScratchDocumentEntity
import fleet.common.document.createScratch
import fleet.common.settings.changeLocal
import fleet.common.smartMode.smartModeEnabled
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipId
import fleet.dock.api.ShipRoot
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.ShipType
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.FrontendEntity
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.fsd.showOpenDialog
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.ContextFile
import fleet.frontend.navigation.ContextFileType
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.contextDirectories
import fleet.frontend.navigation.contextDirectory
import fleet.frontend.navigation.navigate
import fleet.frontend.runFrontend
import fleet.frontend.workspace.RecentWorkspace
import fleet.kernel.change
import fleet.kernel.waitFor
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectory
import kotlin.io.path.div
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import noria.model.ActionContext
import org.junit.jupiter.api.Timeout

/**
 * The JUnit timeout unit defaults to seconds, so each test fails after 60 seconds.
 */
@Timeout(60)
class FilesTest {
  /**
   * JUnit Jupiter makes a new instance per test method by default, so each test gets its own
   * folder.
   */
  private val dir = Files.createTempDirectory("files").also { (it / "a.txt").writeText("hi") }
  private val sub = (dir / "sub").createDirectory()
  private val home = System.getProperty("user.home")

  init {
    // This is set in init so it holds from the start of every test unless a test clears it.
    System.setProperty("fleet.test.mode", "true")
  }

  @AfterTest
  fun resetModes() {
    System.clearProperty("fleet.test.mode")
    System.clearProperty("fleet.frontend.supervisor")
  }

  /**
   * The host defaults to "local", and the path is parsed for the local OS so it matches the
   * addresses the frontend builds.
   */
  private fun address(path: Path, host: String = "local") = FileAddress(HostId(host), ProtocolPath.of(path.toString(), Os.local()))

  private fun roots() = WorkspaceRootEntity.all().map { it.address }

  @Test
  fun `new temporary file takes the lowest free name and closing its tab deletes the scratch`() {
    // `before` takes Untitled2 first, so the two new files become Untitled1 and then skip to
    // Untitled3.
    runFrontend("new-temporary-file\nnew-temporary-file\n", before = { change { createScratch("", "Untitled2") } }) {
      assertEquals(listOf("Untitled1", "Untitled3"), ViewEntity.all().map { it.title })
      // This closes the Untitled1 tab, the first view, and then waits until its scratch is gone.
      change { delete(ViewEntity.all().first()) }
      waitFor { ScratchDocumentEntity.all().none { it.fallbackName == "Untitled1" } }
    }
  }

  @Test
  fun `new file starts in the context directory, creates the file empty and refuses an existing one`() {
    // The first new-file gets a.txt as context and the answer n.txt creates it. The second is
    // refused on a.txt, and the empty line ends the dialog.
    val output = runFrontend("editor/new-file $dir/a.txt\n$dir/n.txt\neditor/new-file\n$dir/a.txt\n\n")
    assertContains(output, "Opened n.txt in window 1")
    assertEquals("", (dir / "n.txt").readText())
    assertEquals("hi", (dir / "a.txt").readText())
    assertContains(output, "Cannot create a.txt")
    // Splitting and subtracting one counts occurrences: three prompts are expected to start in the
    // folder, including the one asked again after the refusal.
    assertEquals(3, output.split("Save File as  (in $dir").size - 1)
  }

  @Test
  fun `add folder asks for trust with smart mode on`() {
    (dir / "other").createDirectory()
    // Per the assertion, answering 2 for the other folder leaves it out, and answering 1 for sub
    // adds it.
    runFrontend("add-folder-to-workspace\n$dir/other\n2\nadd-folder-to-workspace\n$sub\n1\n", before = { changeLocal(smartModeEnabled, true) }) {
      assertEquals(listOf(address(sub)), roots())
    }
  }

  @Test
  fun `open confirms a big root and reuses the empty workspace`() {
    // Opening "/" with answer 2 adds nothing; opening home with answer 1 leaves home as the only
    // root.
    runFrontend("open\n/\n2\nopen\n$home\n1\n") { assertEquals(listOf(address(Path.of(home))), roots()) }
  }

  @Test
  fun `open uses the native dialog only when the setting is on and not in test mode`() {
    // With test mode cleared, the native dialog is used, and its prompt reads "(in .)".
    System.clearProperty("fleet.test.mode")
    assertContains(runFrontend("open\n$dir/a.txt\n", listOf("$dir")), "Open File or Folder (in .):\nOpened a.txt")
    // Turning the setting off gives the in-app dialog, which prompts from home with a window
    // prefix.
    val output = runFrontend("open\n$dir/a.txt\n", listOf("$dir"), before = { changeLocal(FleetFrontendSettingsKeys.useSystemFileDialog, false) })
    assertContains(output, "[window 1] Open (in $home):\nOpened a.txt")
  }

  @Test
  fun `open in the supervisor reuses a recent workspace or asks the dock for a new ship`() {
    System.setProperty("fleet.frontend.supervisor", "true")
    // A recent persistent ship "r" rooted at sub is registered first, so opening sub is expected
    // to reuse it instead of starting another ship.
    runFrontend("open\n$sub\n", listOf("$dir"), before = {
      RecentShips.fromContext().update(ShipId("r")) { RecentShipInfo(ShipType("workspace"), ShipState("w", listOf(ShipRoot("$sub")), isPersistent = true), mapOf()) }
      waitFor { RecentWorkspace.all().isNotEmpty() }
    }) {
      assertEquals(setOf(ShipId("r")), ShipScope.fromContext().ships.value.keys)
    }
    // Without a recent ship, the dock is expected to get one new ship rooted at sub, and the
    // supervisor opens no window.
    runFrontend("open\n$sub\n", listOf("$dir")) {
      assertEquals(listOf(listOf(ShipRoot("$sub"))), ShipScope.fromContext().ships.value.values.map { it.await().state.roots })
      assertEquals(emptySet(), WindowEntity.all())
    }
  }

  @Test
  fun `save file, save all and save as write the documents`() {
    // `before` makes documents for b.txt and a.txt with upper-case text and opens a.txt. Then
    // save-file, save-all and save-as to c.txt run, and a new temporary file is saved as s.txt.
    val output = runFrontend("save-file\nsave-all\nsave-as\n$dir/c.txt\nnew-temporary-file\nsave-file\n$dir/s.txt\n", before = { window ->
      change {
        for (name in listOf("b.txt", "a.txt")) {
          new(DocumentEntity) { it[DocumentEntity.textAttr] = name.uppercase(); it[DocumentEntity.fileAddressAttr] = address(dir / name) }
        }
      }
      navigate(address(dir / "a.txt"), null, ShowOpts(targetWindow = window))
    })
    assertContains(output, "Saved $dir/a.txt\nPerformed: Save File")
    // a and b hold their upper-cased names, c copies a, and s is the empty scratch.
    assertEquals(listOf("A.TXT", "B.TXT", "A.TXT", ""), listOf("a", "b", "c", "s").map { (dir / "$it.txt").readText() })
    assertContains(output, "Opened c.txt")
    assertContains(output, "Save File as Untitled1 (in $dir)")
  }

  @Test
  fun `download refuses a name clash, copies into the folder and reveals the copy, cancel copies nothing`() {
    // The first download picks the folder itself and is refused on the name, then picks sub. The
    // second download is cancelled by the empty line.
    val output = runFrontend("download-file-to $dir/a.txt\n$dir\n$sub\ndownload-file-to $dir/a.txt\n\n")
    assertContains(output, "already contains file named 'a.txt'")
    assertContains(output, "Revealed $sub/a.txt")
    assertEquals("hi", (sub / "a.txt").readText())
    // Both downloads count as performed, including the cancelled one.
    assertEquals(2, output.split("Performed: Download File To").size - 1)
  }

  @Test
  fun `the native folder dialog prints the refusal's notification before asking again`() {
    System.clearProperty("fleet.test.mode")
    val output = runFrontend("download-file-to $dir/a.txt\n$dir\n\n")
    // The refusal's notification is printed between the two prompts, and the second prompt starts
    // in the refused folder.
    assertContains(output, "Select Folder (in $home):\n[notification] The selected folder already contains file named 'a.txt'\nSelect Folder (in $dir):")
  }

  @Test
  fun `after a refused name the native and in-app dialogs ask again in its folder`() {
    // Each pass sets the mode explicitly, so both the native and the in-app dialog are checked
    // with the same input.
    for (testMode in listOf(false, true)) {
      System.setProperty("fleet.test.mode", "$testMode")
      // a.txt is refused as existing, and the next answer, named after the mode, is accepted and
      // created empty.
      assertContains(runFrontend("editor/new-file $dir\na.txt\n$testMode.txt\n"), "Opened $testMode.txt")
      assertEquals("", (dir / "$testMode.txt").readText())
    }
  }

  @Test
  fun `dialogs start in the last chosen folder, not one on the local-services host`() {
    // The first input line answers the dialog opened in `before` on the local-services host.
    val output = runFrontend("$dir/a.txt\nopen\n$sub\nopen\n", before = { window ->
      showOpenDialog(window, hostId = HostId("local-services")) { ConfirmDialogCommand.CLOSE }
    })
    // The prompts are expected to start in home, home again since the local-services choice is not
    // remembered, and then the folder after sub is chosen.
    assertEquals(listOf(home, home, "$dir"), Regex("Open \\(in (.*)\\):").findAll(output).map { it.groupValues[1] }.toList())
  }

  @Test
  fun `context directories take a directory as is, a file's parent, local-services files only in a local workspace`() {
    runFrontend("") {
      // One entry is a file on the local-services host and the other is the sub directory.
      val files = listOf(listOf(ContextFile(address(dir / "a.txt", "local-services"), ContextFileType.File)), listOf(ContextFile(address(sub), ContextFileType.Directory)))
      val context = ActionContext(mapOf(FleetDataKeys.files to fleet.util.bifurcan.List(files.mapIndexed { i, f -> ActionContext.Data(f as Any, 0, i) })))
      // The file gives its parent folder, and the directory is taken as is.
      assertEquals(listOf(address(dir), address(sub)), contextDirectories(context.attrsMap).map { it.value.fileAddress })
      assertEquals(address(sub), contextDirectory(context)?.fileAddress)
      // Once the workspace is marked non-local, the local-services file no longer yields a
      // directory.
      change { FrontendEntity.single()[FrontendEntity.WorkspaceIsLocalAttr] = false }
      assertEquals(listOf(address(sub)), contextDirectories(context.attrsMap).map { it.value.fileAddress })
    }
  }
}
