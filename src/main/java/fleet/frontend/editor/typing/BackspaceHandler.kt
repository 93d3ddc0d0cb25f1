/*
 * Base for backspace handlers: each can say whether it applies to an editor, and by default passes
 * backward and forward deletion to originalHandler, doing nothing when none is set.
 */
package fleet.frontend.editor.typing

import andel.editor.Caret
import andel.editor.MutableEditor
import andel.editor.TransientEditor

abstract class BackspaceHandler : BaseEditorHandler<BackspaceHandler>() {

  open fun isApplicableFor(editor: MutableEditor): Boolean = true

  open suspend fun TransientEditor.handleBackward(caret: Caret) { originalHandler?.let { with(it) { handleBackward(caret) } } }

  open suspend fun TransientEditor.handleForward(caret: Caret) { originalHandler?.let { with(it) { handleForward(caret) } } }
}
