/*
 * Checks the frontend's file paste against a fresh temporary folder. Each file's content is its
 * own relative path, so the expected trees show which source every copy came from. The helpers
 * resolve addresses under the root, create files and take a sorted "path=content" snapshot. Each
 * test calls copyFiles or copyFilesTarget inside runFrontend's before block, then compares that
 * snapshot. The cut test also collects every progress state so it can check the operation names
 * and percentages.
 */
package fleet.frontend.paste

import fleet.api.BackendProgress
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.codeinsight.GlobalDiff
import fleet.common.SimpleProgressProvider
import fleet.common.topology.Filesystem
import fleet.frontend.fsd.copyFiles
import fleet.frontend.fsd.copyFilesTarget
import fleet.frontend.fsd.localFileAddress
import fleet.frontend.runFrontend
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PasteTest {
  /**
   * All paths resolve against this folder, and the expected trees assume it starts empty.
   */
  private val root = Files.createTempDirectory("paste")

  /**
   * at("") is the root itself, so into = "" pastes into the root folder.
   */
  private fun at(p: String) = localFileAddress(ProtocolPath.of(root.resolve(p).toString(), Os.local()))

  /**
   * Parent folders are created first, and the content equals the path, e.g. "d/e/c.txt" holds
   * "d/e/c.txt".
   */
  private fun make(vararg files: String) = files.forEach { root.resolve(it).apply { parent.createDirectories() }.writeText(it) }

  /**
   * Only regular files are listed, so empty folders never show up, and sorting makes the result
   * independent of walk order.
   */
  private fun tree() = Files.walk(root).use { s -> s.toList() }.filter(Path::isRegularFile).map { "${root.relativize(it)}=${it.readText()}" }.sorted()

  /**
   * Without replace, an existing name is not overwritten. The returned address is what the tests
   * compare against at(...).
   */
  private suspend fun copy(vararg files: String, into: String, replace: Boolean = false) =
    copyFiles(files.map(::at), at(into), replace, "Paste")

  /**
   * The folder keeps its name under the target (t/d), its whole subtree comes along, and the
   * sources stay in place.
   */
  @Test
  fun `copyFiles copies a folder with its whole tree into another folder under its name`() = runFrontend("", before = {
    make("d/b.txt", "d/e/c.txt")
    root.resolve("t").createDirectories()
    assertEquals(at("t/d"), copy("d", into = "t"))
    assertEquals(listOf("d/b.txt=d/b.txt", "d/e/c.txt=d/e/c.txt", "t/d/b.txt=d/b.txt", "t/d/e/c.txt=d/e/c.txt"), tree())
  }).let {}

  /**
   * Trace: x/a.txt and y/a.txt both land in u as a.txt and a (1).txt, and the first address is
   * returned. a.txt into the root becomes a (1).txt. Targeting the file a.txt pastes beside it as
   * a (2).txt. d into the root becomes d (1). Targeting t/f.txt puts d into t, and d/b.txt is not
   * copied again because its folder was selected. a.txt into t becomes t/a (1).txt, and then
   * replace overwrites t/a.txt with "new".
   */
  @Test
  fun `duplicates and same-named sources get the lowest free name, a file target lands beside it, a selected ancestor copies once, replace overwrites`() = runFrontend("", before = {
    make("a.txt", "d/b.txt", "t/f.txt", "t/a.txt", "x/a.txt", "y/a.txt")
    root.resolve("u").createDirectories()
    assertEquals(at("u/a.txt"), copy("x/a.txt", "y/a.txt", into = "u"))
    assertEquals(at("a (1).txt"), copy("a.txt", into = ""))
    assertEquals(at("a (2).txt"), copy("a.txt", into = "a.txt"))
    copy("d", into = "")
    copy("d", "d/b.txt", into = "t/f.txt")
    copy("a.txt", into = "t")
    root.resolve("a.txt").writeText("new")
    copy("a.txt", into = "t", replace = true)
    assertEquals(listOf("a (1).txt=a.txt", "a (2).txt=a.txt", "a.txt=new", "d (1)/b.txt=d/b.txt", "d/b.txt=d/b.txt",
      "t/a (1).txt=a.txt", "t/a.txt=new", "t/d/b.txt=d/b.txt", "t/f.txt=t/f.txt", "u/a (1).txt=y/a.txt", "u/a.txt=x/a.txt",
      "x/a.txt=x/a.txt", "y/a.txt=y/a.txt"), tree())
  }).let {}

  /**
   * Cutting d into its own d/e returns d/e/d but leaves the tree unchanged. The second cut moves
   * a.txt, while c.txt is already in d/e. The Unconfined watcher records every emitted state, and
   * seen.clear() drops those of the first cut. The names go null, "Moving files", the source and
   * destination paths joined (twice), then c's path (twice). With two items, the progress reaches
   * 0.5 and then 1.0.
   */
  @Test
  fun `a cut moves under the moving-files group with progress, and into its own subtree only reveals`() = runFrontend("", before = {
    make("a.txt", "d/e/c.txt")
    val progress = SimpleProgressProvider("Move")
    val seen = mutableListOf<BackendProgress>()
    val watcher = launch(Dispatchers.Unconfined) { progress.state.collect { seen += it } }
    val fs = Filesystem.lookup(at("").hostId)!!
    suspend fun cut(vararg files: String, into: String) = copyFilesTarget(progress, files.map(::at), true, GlobalDiff(), at(into), fs)
    assertEquals(at("d/e/d"), cut("d", into = "d/e"))
    assertEquals(listOf("a.txt=a.txt", "d/e/c.txt=d/e/c.txt"), tree())
    seen.clear()
    assertEquals(at("d/e/a.txt"), cut("a.txt", "d/e/c.txt", into = "d/e"))
    watcher.cancel()
    assertEquals(listOf("d/e/a.txt=a.txt", "d/e/c.txt=d/e/c.txt"), tree())
    val (a, moved, c) = listOf("a.txt", "d/e/a.txt", "d/e/c.txt").map { at(it).path.joinToString() }
    assertEquals(listOf(null, "Moving files", "$a, $moved", "$a, $moved", c, c), seen.map { it.currentOperationName })
    assertEquals(listOf(0.5, 1.0), seen.map { it.percentCompleted }.filter { it > 0 }.distinct())
  }).let {}
}
