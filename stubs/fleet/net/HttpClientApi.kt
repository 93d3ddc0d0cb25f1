// Stand-in for fleet.net: one shared ktor client (Java engine); system properties
// `fleet.net.host.<host>=<base url>` send requests for <host> to that base url (a stand-in server on this machine).
package fleet.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.URLBuilder
import kotlinx.coroutines.currentCoroutineContext
import kotlin.coroutines.CoroutineContext

private val HostMapping = createClientPlugin("HostMapping") {
  onRequest { request, _ ->
    System.getProperty("fleet.net.host.${request.url.host}")?.let { base ->
      val target = URLBuilder(base)
      request.url.protocol = target.protocol
      request.url.host = target.host
      request.url.port = target.port
    }
  }
}

class HttpClientApi : CoroutineContext.Element {
  private val client = HttpClient(Java) {
    expectSuccess = true
    install(HostMapping)
  }

  fun httpClient(): HttpClient = client

  override val key: CoroutineContext.Key<*> get() = Key

  companion object Key : CoroutineContext.Key<HttpClientApi>
}

suspend fun requireHttpClient(): HttpClientApi = currentCoroutineContext()[HttpClientApi] ?: error("no HttpClientApi in context")
