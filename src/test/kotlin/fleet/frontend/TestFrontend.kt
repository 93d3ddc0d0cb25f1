/*
 * Drives the frontend headless for tests: console input comes from a string and output is captured
 * into a byte buffer.
 */
package fleet.frontend

import fleet.frontend.layout.WindowEntity
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import noria.windowManagement.api.WindowManager

/** Starts the frontend as `main` does, with [input] as the console's input; returns what the console printed. */
fun runFrontend(
  input: String,
  roots: List<String> = emptyList(),
  preferences: Path = Files.createTempDirectory("preferences"),
  before: suspend CoroutineScope.(WindowEntity) -> Unit = {},
  after: suspend CoroutineScope.(WindowEntity) -> Unit = {},
): String {
  // These system properties are set for the whole JVM and are not cleared, so later tests in the
  // same process see them too.
  System.setProperty("fleet.frontend.productName", "Frontend")
  System.setProperty("fleet.preferences.root", preferences.toString())
  val output = ByteArrayOutputStream()
  // Autoflush is on so that everything printed is in the buffer when it is read.
  val windowManager = WindowManager(StringReader(input), PrintStream(output, true))
  runBlocking {
    // `before` runs before any typed action, and `after` runs once runActions returns; both get
    // the frontend's window.
    withFrontend(roots, windowManager) { window ->
      before(window)
      windowManager.runActions()
      after(window)
    }
  }
  return output.toString()
}
