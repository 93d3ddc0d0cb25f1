// Stand-in for fleet.kernel.plugins: plugin scopes, contributions and their workers.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.change
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

annotation class PluginDsl

annotation class ContributionPoint

interface PluginScope : CoroutineScope

private val pluginScopes = ConcurrentHashMap<Any, PluginScope>()

/** Registers [plugin]'s scope; its workers run in [scope] and read their services from its context. */
fun startPlugin(plugin: Any, scope: CoroutineScope) {
  pluginScopes[plugin] = object : PluginScope, CoroutineScope by scope {}
}

fun findPluginScope(plugin: Any): PluginScope = pluginScopes[plugin] ?: error("plugin $plugin is not started")

class ContributionScope internal constructor() : ChangeScope() {
  internal val workers = mutableListOf<Pair<String, suspend CoroutineScope.() -> Unit>>()
}

suspend fun <T> contribute(pluginScope: PluginScope, body: ContributionScope.() -> T): T {
  val scope = ContributionScope()
  val result = change { scope.body() }
  for ((name, worker) in scope.workers) {
    pluginScope.launch(CoroutineName(name), block = worker)
  }
  return result
}

@JvmName("contributeTo")
suspend fun <T> PluginScope.contribute(body: ContributionScope.() -> T): T = contribute(this, body)

fun ContributionScope.worker(name: String, body: suspend CoroutineScope.() -> Unit) {
  workers += name to body
}

fun ContributionScope.worker(body: suspend () -> Unit) {
  worker("worker") { body() }
}
