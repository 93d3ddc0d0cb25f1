// Stand-in for fleet.kernel.rete: reactive queries that re-evaluate after every change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class Query<T> internal constructor(internal val f: () -> T?)

fun <T> query(f: () -> T): Query<T> = Query(f)

fun <T : Any> queryNotNull(f: () -> T?): Query<T> = Query(f)

private fun <T> Query<T>.values(): Flow<T?> {
  val store = Store.bound()
  return store.version.map { synchronized(store) { f() } }.distinctUntilChanged()
}

@Suppress("UNCHECKED_CAST")
fun <T> asValuesFlow(query: Query<T>): Flow<T> = query.values() as Flow<T>

fun <T> matchesFlow(query: Query<T>): Flow<T> = asValuesFlow(query)

suspend fun <T> collectMatches(matches: Flow<T>, body: suspend CoroutineScope.(T) -> Unit) {
  matches.collectLatest { coroutineScope { body(it) } }
}

suspend fun <T> Query<T>.collect(body: suspend CoroutineScope.(T) -> Unit) {
  values().collectLatest { value -> if (value != null) coroutineScope { body(value) } }
}
