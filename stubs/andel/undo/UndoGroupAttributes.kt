// Stand-in for andel.undo: the typed attributes of an undo group.
package andel.undo

data class UndoGroupAttributes(private val values: Map<Key<*>, Any?> = emptyMap()) {
  class Key<T>

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: Key<T>): T? = values[key] as T?

  fun <T> with(key: Key<T>, value: T): UndoGroupAttributes = UndoGroupAttributes(values + (key to value))

  companion object {
    val description: Key<String> = Key()
  }
}
