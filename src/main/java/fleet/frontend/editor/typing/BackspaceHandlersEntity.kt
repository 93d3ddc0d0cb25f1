/*
 * Database entity holding a list of backspace handlers in a required transient attribute;
 * getBackspaceHandlers flattens the lists of all such entities into one list.
 */
package fleet.frontend.editor.typing

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class BackspaceHandlersEntity(
  override val eid: EID,
) : Entity {
  val backspaceHandlers: List<BackspaceHandler> by BackspaceHandlersAttr

  companion object : EntityType<BackspaceHandlersEntity>({ BackspaceHandlersEntity(it) }) {
    val BackspaceHandlersAttr: Attributes.Required<List<BackspaceHandler>> = requiredTransient("backspaceHandlers")
  }
}
