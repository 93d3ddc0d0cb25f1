/*
 * Models IDE windows as entities and links them to the window manager. openWindow and deleteWindow
 * change the entity database first and then open or close the window manager's window with the
 * same id. showAlertDialog asks its question on the console, and tryMarkWindowReused sets the
 * reuse flag on an existing window.
 */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entity
import fleet.kernel.change
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import noria.ui.components.AlertDialogAction
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.windowManager

/** An IDE window; one expecting to be reused is taken over by a ship that is starting. */
data class WindowEntity(override val eid: EID) : Entity {
  val id: Long by idAttr
  val expectingToBeReused: Boolean by expectingToBeReusedAttr

  companion object : EntityType<WindowEntity>(WindowEntity::class, ::WindowEntity) {
    val idAttr = requiredValue("id", Long.serializer())
    val expectingToBeReusedAttr = requiredValue("expectingToBeReused", Boolean.serializer())
  }
}

data class ShowOpts(val requestFocus: Boolean = false, val targetWindow: WindowEntity? = null)

enum class ConfirmDialogCommand { KEEP_OPEN, CLOSE }

interface LayoutEntity : Entity

@Serializable
enum class SplitLayout { Horizontal, Vertical }

suspend fun openWindow(): WindowEntity {
  val window = change {
    // One above the largest existing id, or 1 for the first window; with windows 1 and 3 open, the
    // next one gets 4.
    val id = (WindowEntity.all().maxOfOrNull { it.id } ?: 0L) + 1
    new(WindowEntity) {
      it[WindowEntity.idAttr] = id
      it[WindowEntity.expectingToBeReusedAttr] = false
    }
  }
  windowManager().openWindow(window.id)
  return window
}

suspend fun bringWindowToFront(window: WindowEntity, windowManager: WindowManager) {
  windowManager.toFront(window.id)
}

suspend fun WindowEntity.deleteWindow() {
  // Read before the delete, so closeWindow still gets the id after the entity is gone.
  val windowId = id
  change { delete(this@deleteWindow) }
  windowManager().closeWindow(windowId)
}

/** Lists the actions and returns the one whose number or text is on the next input line; anything else cancels. */
suspend fun showAlertDialog(title: String, message: String, window: WindowEntity, actions: Array<AlertDialogAction>): AlertDialogAction {
  val windowManager = windowManager()
  windowManager.println("[window ${window.id}] $title: $message")
  actions.forEachIndexed { index, action -> windowManager.println("${index + 1}) ${action.text}") }
  val answer = windowManager.readLine()?.trim()
  // Text matches first, ignoring case, then a 1-based number, so "2" picks the second action;
  // anything else, including the end of input, gives the first Cancel action, and first throws
  // when there is none.
  return actions.find { it.text.equals(answer, ignoreCase = true) }
         ?: answer?.toIntOrNull()?.let { actions.getOrNull(it - 1) }
         ?: actions.first { it is AlertDialogAction.Cancel }
}

/**
 * Returns the id when a window with it exists, or null otherwise, with nothing changed.
 */
suspend fun tryMarkWindowReused(windowId: Long): Long? = change {
  entity(WindowEntity.idAttr, windowId)?.let { window ->
    set(window, WindowEntity.expectingToBeReusedAttr, true)
    windowId
  }
}
