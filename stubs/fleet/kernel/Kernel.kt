// Stand-in for fleet.kernel: changes, waits and entity-scoped work on the in-memory store.
package fleet.kernel

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.exists
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlin.reflect.KClass

private object StoreChange : ChangeScope()

suspend fun <T> change(body: ChangeScope.() -> T): T = Store.bound().change { StoreChange.body() }

fun <T> CoroutineScope.changeAsync(body: ChangeScope.() -> T): Deferred<T> = async { change(body) }

fun <T> ChangeScope.shared(body: ChangeScope.() -> T): T = body()

suspend fun waitFor(condition: () -> Boolean) {
  Store.bound().version.first { condition() }
}

suspend fun <T : Any> waitForNotNull(f: () -> T?): T = Store.bound().version.map { f() }.first { it != null }!!

suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val watcher = launch {
    waitFor { entities.any { !it.exists() } }
    this@coroutineScope.cancel()
  }
  try {
    body()
  }
  finally {
    watcher.cancel()
  }
}

fun <T> CoroutineScope.saga(vararg entities: Entity, body: suspend CoroutineScope.() -> T): Deferred<T> =
  async { withEntities(*entities, body = body) }

@Serializable
data class StorageKey(val key: String)

object Durable : Attributes<Entity>() {
  val storageKeyAttr = requiredValue("storageKey", StorageKey.serializer())
}

open class DurableEntityType<E : Entity>(entityClass: KClass<E>, constructor: (EID) -> E) : EntityType<E>(entityClass, constructor)
