// Stand-in for noria.windowManagement.extensions: console dialogs, the file manager and the action loop.
package noria.windowManagement.extensions

import fleet.util.async.catching
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.extension
import kotlinx.coroutines.currentCoroutineContext
import noria.model.Action
import noria.model.ActionContext
import noria.model.perform
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.Window
import noria.windowManagement.api.WindowManager

val CoroutineContext.windowManager: WindowManager
  get() = this[WindowManager] ?: error("no WindowManager in context")

suspend fun windowManager(): WindowManager = currentCoroutineContext().windowManager

val WindowManager.windows: List<Window>
  get() = opened

// Prints the dialog in the initial path's folder (its parent unless it is a folder) and reads one line;
// a blank line or end of input cancels.
private suspend fun ask(title: String, initialPath: String?, initialFilename: String?): Path? {
  val windowManager = windowManager()
  val folder = initialPath?.let(Path::of)?.let { if (Files.isDirectory(it)) it else it.parent }
  windowManager.println("$title (in ${folder ?: "."}${initialFilename?.let { ", name: $it" } ?: ""}):")
  val line = windowManager.readLine()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
  return (folder ?: Path.of("")).resolve(line).toAbsolutePath().normalize()
}

suspend fun showOpenDialog(
  parent: Window,
  allowFile: Boolean,
  allowFolder: Boolean,
  initialPath: String?,
  initialFilename: String?,
  fileFilter: ((type: String, description: String) -> Boolean)?,
  title: String?,
  confirmButtonLabel: String?,
): String? {
  val path = ask(title ?: confirmButtonLabel ?: "Open", initialPath, initialFilename) ?: return null
  val allowed = if (Files.isDirectory(path)) allowFolder
  else Files.isRegularFile(path) && allowFile && fileFilter?.invoke(path.extension, "") != false
  return path.toString().takeIf { allowed }
}

suspend fun showSaveDialog(
  parent: Window,
  initialPath: String?,
  initialFilename: String?,
  fileFilter: ((type: String, description: String) -> Boolean)?,
  title: String?,
  confirmButtonLabel: String?,
): String? = ask(title ?: confirmButtonLabel ?: "Save", initialPath, initialFilename)?.toString()

fun revealFileInManager(fileManager: FileManager, path: String) = fileManager.reveal(path)

// Reads `<action id> [path ...]` lines until end of input and performs each action in the front window.
suspend fun WindowManager.runConsole(actions: () -> List<Action>, context: (Window, List<String>) -> ActionContext) {
  actions().forEach { println("${it.id.id}: ${it.name}") }
  while (true) {
    val words = readLine()?.trim()?.split(Regex("\\s+")) ?: return
    val action = actions().find { it.id.id == words[0] }
    println(when {
      words[0].isEmpty() -> continue
      action == null -> "Unknown action: ${words[0]}"
      else -> catching { action.perform(context(opened.first(), words.drop(1))) }.fold(
        { if (it) "Performed: ${action.name}" else "Unavailable: ${action.name}" },
        { "Failed: ${action.name}: ${it.message}" },
      )
    })
  }
}
