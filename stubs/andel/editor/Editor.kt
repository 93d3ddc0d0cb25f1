// Stand-in for andel.editor: a text with carets.
package andel.editor

import kotlinx.serialization.Serializable

@Serializable
data class CaretPosition(val offset: Long)

interface Caret {
  val offset: Long
  val selectionStart: Long
  val selectionEnd: Long
}

interface MutableEditor {
  val text: String
  val carets: List<Caret>
}

interface TransientEditor : MutableEditor {
  fun delete(start: Long, end: Long)
}

data class TextCaret(
  override val offset: Long,
  override val selectionStart: Long = offset,
  override val selectionEnd: Long = offset,
) : Caret

class TextEditor(text: String, carets: List<Caret>) : TransientEditor {
  override var text: String = text
    private set
  override var carets: List<Caret> = carets
    private set

  override fun delete(start: Long, end: Long) {
    text = text.removeRange(start.toInt(), end.toInt())
    fun Long.moved() = this - (coerceIn(start, end) - start)
    carets = carets.map { TextCaret(it.offset.moved(), it.selectionStart.moved(), it.selectionEnd.moved()) }
  }
}
