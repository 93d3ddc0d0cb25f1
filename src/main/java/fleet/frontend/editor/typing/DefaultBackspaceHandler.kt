/*
 * Deletes text around a caret for Backspace and Delete, and declares a base class that can keep a
 * reference to another handler of the same type.
 */
package fleet.frontend.editor.typing

import andel.editor.Caret
import andel.editor.TransientEditor

abstract class BaseEditorHandler<T : BaseEditorHandler<T>> {
  var originalHandler: T? = null
}

/** Deletes the selection, or the character before (Backspace) or after (Delete) the caret. */
class DefaultBackspaceHandler : BackspaceHandler() {
  override suspend fun TransientEditor.handleBackward(caret: Caret) {
    // A selection takes precedence over the caret; with none, offset 0 changes nothing and offset
    // 5 deletes the range 4 to 5.
    if (caret.selectionStart != caret.selectionEnd) delete(caret.selectionStart, caret.selectionEnd)
    else if (caret.offset > 0) delete(caret.offset - 1, caret.offset)
  }

  override suspend fun TransientEditor.handleForward(caret: Caret) {
    if (caret.selectionStart != caret.selectionEnd) delete(caret.selectionStart, caret.selectionEnd)
    else if (caret.offset < text.length) delete(caret.offset, caret.offset + 1)
  }

  companion object {
    val instance = DefaultBackspaceHandler()
  }
}
