/*
 * Checks the text from VersionsInfo. A normal run reports the frontend build and the OS name,
 * version and architecture. When fleet.sources.root is set, the version comes from the git HEAD of
 * that folder and is read again on each call.
 */
package fleet.frontend.remote

import fleet.common.plugins.currentShipVersion
import fleet.frontend.help.VersionsInfo
import fleet.frontend.runFrontend
import fleet.util.Os
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class VersionsTest {
  @Test
  fun `version info names the product, the build and the OS`() {
    runFrontend("", after = {
      assertEquals(
        "Frontend version: build ${currentShipVersion().version}\nOS: ${Os.INSTANCE.name} (${Os.INSTANCE.version}, ${Os.INSTANCE.arch})",
        VersionsInfo().getVersionsInfo(),
      )
    })
  }

  @Test
  fun `run from sources the version is the git revision, or unknown`() {
    // Empty folder, so the first call finds no .git.
    val root = Files.createTempDirectory("sources")
    // Set before runFrontend, and cleared in finally so later tests see a normal build.
    System.setProperty("fleet.sources.root", root.toString())
    try {
      // Without .git the revision is "Unknown revision". Once HEAD points at refs/heads/main
      // holding "0123abc\n", the text shows 0123abc without the newline.
      runFrontend("", after = {
        assertContains(VersionsInfo().getVersionsInfo(), "version: git #Unknown revision\n")
        root.resolve(".git/refs/heads").createDirectories()
        root.resolve(".git/HEAD").writeText("ref: refs/heads/main\n")
        root.resolve(".git/refs/heads/main").writeText("0123abc\n")
        assertContains(VersionsInfo().getVersionsInfo(), "version: git #0123abc\n")
      })
    }
    finally {
      System.clearProperty("fleet.sources.root")
    }
  }
}
