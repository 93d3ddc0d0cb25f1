// Stand-in for an instance's OAuth token endpoint `<instance>/oauth/token`: a JDK HTTP server on 127.0.0.1.
package fleet.common.oauth

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64

/** Exchanges each refresh token of [accessTokens] for its access token; [url] is the instance's base URL. */
class OAuthTokenServer(private val accessTokens: Map<String, String>) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val url = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/oauth/token") { exchange ->
      val client = with(OAuthServer.CodeCanvas(url)) { "$clientId:$clientSecret" }
      val credentials = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")?.let { String(Base64.getUrlDecoder().decode(it)) }
      val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "-").trim('"')
      // Reads only multipart parts; an OAuth token endpoint takes a URL-encoded form.
      val form = exchange.requestBody.readBytes().decodeToString().split("--$boundary").mapNotNull { part ->
        Regex("name=\"?([^\";\r\n]+)").find(part.substringBefore("\r\n\r\n"))?.let { it.groupValues[1] to part.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
      }.toMap()
      // Errors are plain text here, not the JSON error object of an OAuth token endpoint.
      val (status, answer) = when {
        exchange.requestMethod != "POST" || credentials != client -> 401 to "invalid client"
        form["grant_type"] != "refresh_token" || form["fleet_ws"].isNullOrEmpty() || form["scope"].isNullOrEmpty() -> 400 to "invalid request"
        else -> accessTokens[form["refresh_token"]]?.let { 200 to """{"access_token": "$it"}""" } ?: (400 to "invalid refresh token")
      }
      val bytes = answer.encodeToByteArray()
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
