/*
 * Checks the undoable file commands CopyPaths and CreateEmptyFile. execute() makes the change and
 * returns an object whose revert() undoes it. The snapshot lists folders as well as files, so
 * tests can see folders that are created and removed. Where a test needs to stop on a conflict, a
 * ConflictUi that always answers Cancel is passed; otherwise the commands use their default
 * handling.
 */
package fleet.frontend.paste

import fleet.api.IOError
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.document.DocumentEntity
import fleet.frontend.fsd.localFileAddress
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.runFrontend
import fleet.frontend.undo.ConflictUi
import fleet.frontend.undo.CopyPaths
import fleet.frontend.undo.CreateEmptyFile
import fleet.frontend.undo.IOErrorDecision
import fleet.frontend.undo.NameConflictDecision
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.createDirectory
import kotlin.io.path.deleteExisting
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UndoTest {
  /**
   * Fresh temporary folder that every path in the tests resolves against.
   */
  private val root = Files.createTempDirectory("undo")

  private fun at(p: String) = localFileAddress(ProtocolPath.of(root.resolve(p).toString(), Os.local()))

  /**
   * Content equals the relative path, so each copy can be traced to its source.
   */
  private fun make(vararg files: String) = files.forEach { root.resolve(it).apply { parent.createDirectories() }.writeText(it) }

  /**
   * drop(1) skips the root, which Files.walk yields first. Folders appear bare and files as
   * "path=content", so a reverted folder copy shows as missing entries.
   */
  private fun tree() = Files.walk(root).use { s -> s.toList() }.drop(1).map { "${root.relativize(it)}" + if (it.isRegularFile()) "=${it.readText()}" else "" }.sorted()

  /**
   * Answers Cancel to both the name-conflict and the IO-error question.
   */
  private val cancel = object : ConflictUi {
    override suspend fun askUserOnNameConflict(file: ProtocolPath) = NameConflictDecision.Cancel
    override suspend fun askUserOnError(file: ProtocolPath, error: IOError) = IOErrorDecision.Cancel
  }

  /**
   * Copying a.txt and d into t adds t/a.txt, t/d, t/d/e and t/d/e/c.txt, and the revert restores
   * the exact earlier tree, keeping t/f.txt. Copying d into its own d/e nests it once as
   * d/e/d/e/c.txt, and the revert removes only d/e/d.
   */
  @Test
  fun `CopyPaths copies files and folders, a folder into its own subfolder once, and its revert removes only what it made`() = runFrontend("", before = {
    make("a.txt", "d/e/c.txt", "t/f.txt")
    val before = tree()
    val revert = CopyPaths(setOf(at("a.txt"), at("d")), at("t")).execute()
    assertEquals((before + listOf("t/a.txt=a.txt", "t/d", "t/d/e", "t/d/e/c.txt=d/e/c.txt")).sorted(), tree())
    revert.revert()
    assertEquals(before, tree())
    val nested = CopyPaths(setOf(at("d")), at("d/e")).execute()
    assertEquals((before + listOf("d/e/d", "d/e/d/e", "d/e/d/e/c.txt=d/e/c.txt")).sorted(), tree())
    nested.revert()
    assertEquals(before, tree())
  }).let {}

  /**
   * setOf keeps insertion order, so a.txt is handled before d. By default, the clash on t/a.txt is
   * skipped (it keeps "t/a.txt") and d is still copied. With cancel, the clash on u/a.txt stops
   * the command, so no u/d appears.
   */
  @Test
  fun `a name conflict skips by default and leaves the target, a cancel stops`() = runFrontend("", before = {
    make("a.txt", "d/c.txt", "t/a.txt", "u/a.txt")
    CopyPaths(setOf(at("a.txt"), at("d")), at("t")).execute()
    CopyPaths(setOf(at("a.txt"), at("d")), at("u"), cancel).execute()
    assertEquals(listOf("a.txt=a.txt", "d", "d/c.txt=d/c.txt", "t", "t/a.txt=t/a.txt", "t/d", "t/d/c.txt=d/c.txt", "u", "u/a.txt=u/a.txt"), tree())
  }).let {}

  /**
   * The window comes from runFrontend's before block. isOpen counts either a view showing the file
   * or a document for it. Revert must both delete the empty file and make isOpen false.
   */
  @Test
  fun `CreateEmptyFile creates the file and its revert deletes it and closes its document`() = runFrontend("", before = { window ->
    val file = at("new.txt")
    val revert = CreateEmptyFile(file).execute()
    assertEquals(listOf("new.txt="), tree())
    navigate(file, null, ShowOpts(targetWindow = window))
    fun isOpen() = ViewEntity.all().any { it.document?.fileAddress == file } || DocumentEntity.all().any { it.fileAddress == file }
    assertTrue(isOpen())
    revert.revert()
    assertEquals(listOf(), tree())
    assertFalse(isOpen())
  }).let {}

  /**
   * Creating over an existing file throws IllegalStateException. Revert throws
   * IllegalArgumentException once the file has content or has been replaced by a folder, and in
   * both cases the path is left in place.
   */
  @Test
  fun `CreateEmptyFile throws on failure and its revert refuses a written file or a folder`() = runFrontend("", before = {
    make("a.txt")
    assertFailsWith<IllegalStateException> { CreateEmptyFile(at("a.txt")).execute() }
    val written = CreateEmptyFile(at("b.txt")).execute()
    root.resolve("b.txt").writeText("b")
    assertFailsWith<IllegalArgumentException> { written.revert() }
    val replaced = CreateEmptyFile(at("c")).execute()
    root.resolve("c").deleteExisting()
    root.resolve("c").createDirectory()
    assertFailsWith<IllegalArgumentException> { replaced.revert() }
    assertEquals(listOf("a.txt=a.txt", "b.txt=b", "c"), tree())
  }).let {}
}
