// Stand-in for fleet.multiplatform.shims: the JVM forms of the shared shims.
package fleet.multiplatform.shims

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.IO
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

typealias ConcurrentHashMap<K, V> = java.util.concurrent.ConcurrentHashMap<K, V>

val Dispatchers.multiplatformIO: CoroutineDispatcher
  get() = IO

suspend fun <T> runInterruptible(context: CoroutineContext = EmptyCoroutineContext, block: () -> T): T =
  kotlinx.coroutines.runInterruptible(context, block)
