// Stand-in for the error-report tracker: a JDK HTTP server on 127.0.0.1 taking gzip-compressed form-encoded reports.
package fleet.net

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

/** Stores each report from the anonymous login and answers its thread id (1, 2, ...), or [answer] with [status] when set. */
class ErrorReportTracker : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val url = "http://127.0.0.1:${server.address.port}"
  val reports = CopyOnWriteArrayList<Map<String, String>>()
  @Volatile var answer: String? = null
  @Volatile var status = 200

  init {
    server.createContext("/trackerRpc/idea/createScr") { exchange ->
      val (code, body) = if (exchange.requestHeaders.getFirst("Content-Encoding") != "gzip" ||
                             exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") != true) {
        415 to "gzip-compressed form expected"
      }
      else {
        val form = GZIPInputStream(exchange.requestBody).readBytes().decodeToString().split('&')
          .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        when {
          form["user.login"] != "idea_anonymous" || form["user.password"] != "guest" -> 200 to "unauthorized"
          else -> answer?.let { status to it } ?: synchronized(reports) { reports += form; 200 to reports.size.toString() }
        }
      }
      val bytes = body.encodeToByteArray()
      exchange.sendResponseHeaders(code, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
