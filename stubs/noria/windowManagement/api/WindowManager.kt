// Stand-in for noria.windowManagement.api: a console window manager holding the open windows.
package noria.windowManagement.api

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintStream
import java.io.Reader
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext

fun interface FileManager {
  fun reveal(path: String)
}

class Window(val windowId: Long)

class WindowManager(input: Reader = InputStreamReader(System.`in`), private val output: PrintStream = System.out) : CoroutineContext.Element {
  private val input = BufferedReader(input)
  // Front to back: a window brought to front moves first.
  internal val opened = CopyOnWriteArrayList<Window>()
  val fileManager: FileManager = FileManager { println("Revealed $it") }

  fun openWindow(windowId: Long) {
    opened.add(Window(windowId))
  }

  fun closeWindow(windowId: Long) {
    opened.removeIf { it.windowId == windowId }
  }

  fun toFront(windowId: Long) {
    opened.find { it.windowId == windowId }?.let { opened.remove(it); opened.add(0, it) }
  }

  fun readLine(): String? = input.readLine()

  fun println(text: String) = output.println(text)

  override val key: CoroutineContext.Key<*> get() = Key

  companion object Key : CoroutineContext.Key<WindowManager>
}
