/*
 * Returns the backspace handlers stored in the database, or only the default handler when no
 * database context is bound or none are stored.
 */
@file:JvmName("BackspaceHandlerKt")

package fleet.frontend.editor.typing

import com.jetbrains.rhizomedb.DbContext

fun getBackspaceHandlers(): List<BackspaceHandler> {
  if (DbContext.isBound()) {
    val custom = BackspaceHandlersEntity.all().flatMap { it.backspaceHandlers }
    return custom.ifEmpty { listOf(DefaultBackspaceHandler.instance) }
  }
  return listOf(DefaultBackspaceHandler.instance)
}
