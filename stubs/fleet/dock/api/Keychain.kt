// Stand-in for fleet.dock.api: the keychain, kept in memory.
package fleet.dock.api

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext

data class KeychainKey(val service: String, val account: String)

interface KeychainApi : CoroutineContext.Element {
  val cacheState: StateFlow<Map<KeychainKey, String>>

  suspend fun getPassword(key: KeychainKey): Result<String?>

  override val key: CoroutineContext.Key<*> get() = Key

  companion object Key : CoroutineContext.Key<KeychainApi> {
    suspend fun fromContext(): KeychainApi? = currentCoroutineContext()[Key]
  }
}

class InMemoryKeychain : KeychainApi {
  override val cacheState = MutableStateFlow(emptyMap<KeychainKey, String>())

  override suspend fun getPassword(key: KeychainKey): Result<String?> = Result.success(cacheState.value[key])

  suspend fun setPassword(key: KeychainKey, value: String) = cacheState.update { it + (key to value) }
}
