// Stand-in for fleet.rpc.client: work that survives reconnects; here it simply runs once.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
