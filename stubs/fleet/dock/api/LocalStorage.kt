// Stand-in for fleet.dock.api: the dock's key-value storage, kept in memory.
package fleet.dock.api

import kotlinx.coroutines.currentCoroutineContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class LocalStorageKey(val name: String, val version: String)

class LocalStorage {
  internal val values = ConcurrentHashMap<LocalStorageKey, String>()

  fun putString(key: LocalStorageKey, value: String) {
    values[key] = value
  }

  fun remove(key: LocalStorageKey) {
    values.remove(key)
  }

  class Scopes : AbstractCoroutineContextElement(Key) {
    val global = LocalStorage()

    companion object Key : CoroutineContext.Key<Scopes>
  }

  companion object {
    suspend fun fromContext(): Scopes = currentCoroutineContext()[Scopes] ?: error("no LocalStorage in context")
  }
}
