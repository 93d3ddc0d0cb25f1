/*
 * Builds a form-encoded error report from host, runtime and product details plus an ErrorBean,
 * posts it gzip-compressed to a tracker endpoint, and turns the reply into a numeric thread id.
 * sendError drives the flow: postNewThread calls createRequest, which appends the template fields
 * first and then the login, error and comment fields, and post sends that text through a client
 * created for the one request. A non-OK status and the text replies "unauthorized", "update …" and
 * "message …" all become exceptions. getBrowseUrl turns a returned id into a viewing link.
 */
package fleet.frontend.notifications.exceptions

import fleet.common.plugins.currentShipPluginVersion
import fleet.common.plugins.currentShipVersion
import fleet.dock.connectors.defaultShipDescriptor
import fleet.dock.connectors.runtimeInfo
import fleet.frontend.FrontendEntity
import fleet.frontend.help.VersionsInfo
import fleet.frontend.isInternalMode
import fleet.multiplatform.shims.multiplatformIO
import fleet.net.requireHttpClient
import fleet.util.Os
import fleet.util.ThrowableHolder
import fleet.util.logging.KLoggers

import io.ktor.client.plugins.Charsets
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.compression.ContentEncodingConfig
import io.ktor.client.plugins.compression.compress
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.util.GZipEncoder
import io.ktor.utils.io.charsets.name

import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

object FleetITNProxy {

  private val logger = KLoggers.logger(FleetITNProxy::class)

  private const val DEFAULT_USER = "idea_anonymous"
  private const val DEFAULT_PASS = "guest"

  private const val NEW_THREAD_POST_URL: String = "https://ea-report.tracker.example/trackerRpc/idea/createScr"

  private const val NEW_THREAD_VIEW_URL: String = "https://ea.tracker.example/browser/ea_reports/"

  /**
   * Collects the key/value pairs that describe the running app and host. A missing runtime info
   * element leaves the Java version and vendor empty, and an unrecognised product name maps to
   * code "FL". For example, the name "Air" lowercases to "air", which gives code "AIR" and an
   * app.build of "AIR-" followed by the ship version.
   */
  private suspend fun template(): Map<String, String> {
    val info = coroutineContext.get(runtimeInfo)?.value
    val fleetVersion = VersionsInfo().fleetVersionOrRevision("#", "")
      val name: String = FrontendEntity.single().productName
    val code: String = when (name.lowercase()) {
        "fleet" -> "FLT"
        "air" -> "AIR"
        else -> "FL"
    }
    val nameFull = "JetBrains Fleet"
    // When no build date is known, app.build.date falls back to the current epoch milliseconds,
    // while app.build.date.release stays empty and append then leaves it out. app.build.number is
    // cut to its first 20 characters.
    return mutableMapOf(
      "protocol.version" to "1.1",
      "os.cpu.arch" to Os.INSTANCE.arch,
      "os.name" to Os.INSTANCE.name,
      "os.version" to Os.INSTANCE.version,
      "host.id" to (generateDeviceId() ?: ""),
      "java.version" to (info?.get("version") ?: ""),
      "java.vm.vendor" to (info?.get("vendor") ?: ""),
      "app.name" to name,
      "app.name.full" to nameFull,
      "app.name.version" to "$nameFull ($name)",
      "app.eap" to "true",
      "app.build" to "$code-${currentShipVersion().version}",
      "app.version.major" to currentShipPluginVersion().major.toString(),
      "app.version.minor" to currentShipPluginVersion().minor.toString(),
      "app.internal" to isInternalMode().toString(),
      "app.build.date" to (getBuildDateString() ?: Clock.System.now().toEpochMilliseconds()).toString(),
      "app.build.date.release" to (getBuildDateString() ?: ""),
      "app.product.code" to code,
      "app.build.number" to fleetVersion.take(20),
    )
  }

  /**
   * Reads the "buildDate" entry from the default ship descriptor's meta map and returns null when
   * the entry is absent, so callers must supply their own fallback.
   */
  private suspend fun getBuildDateString(): String? {
    val dock = coroutineContext.defaultShipDescriptor
    return dock.meta["buildDate"]
  }

  suspend fun sendError(error: ErrorBean, onSuccess: ((Int) -> Unit)? = null) {
    // Nothing is sent when there is no callback to receive the thread id.
    if (onSuccess == null) return
    // Failures while posting are logged as warnings and then rethrown unchanged, so the caller
    // still sees the original exception.
    val id = runCatching { postNewThread(DEFAULT_USER, DEFAULT_PASS, error) }.getOrElse {
        logger.warn(it)
        throw it
    }
    // An exception thrown by the callback is logged and rethrown the same way, after the report
    // has already been sent.
    runCatching { onSuccess(id) }.getOrElse {
        logger.warn(it)
        throw it
    }

  }

  /**
   * Appends the id straight onto the view base URL, so id 42 gives the base followed by "42".
   */
  fun getBrowseUrl(threadId: Int): String {
    return "$NEW_THREAD_VIEW_URL$threadId"
  }

  data class ErrorBean(
      val logMessage: String?,
      val throwable: ThrowableHolder,
      val userComment: String?,
  )

  /**
   * The checks run in a fixed order: HTTP status, then an exact "unauthorized" body, then the
   * "update " and "message " prefixes. Only a body that trims to an integer is returned, so "
   * 123\n" becomes 123, and any other body raises "Wrong data".
   */
  @Throws(Exception::class)
  private suspend fun postNewThread(authString: String, authPassword: String, error: ErrorBean): Int  {
    val parameters: StringBuilder = createRequest(authString, authPassword, error)
    val response = post(NEW_THREAD_POST_URL, parameters)
    if (response.status != HttpStatusCode.OK) {
      throw RuntimeException("Non-ok HTTP code: ${response.status}")
    }
    val body = response.bodyAsText(Charsets.UTF_8)

    if ("unauthorized" == body) {
      throw RuntimeException("Not authorized: $authString")
    }
    if (body.startsWith("update ")) {
      val updateVersion = body.substring("update ".length)
      throw RuntimeException("Update available: $updateVersion")
    }
    if (body.startsWith("message ")) {
      val message = body.substring("message ".length)
      throw RuntimeException("Message from server: $message")
    }

    return try {
      body.trim().toInt()
    } catch (e: NumberFormatException) {
      throw RuntimeException("Wrong data", e)
    }
  }

  private suspend fun appendAppInfo(sb: StringBuilder) {
      template().forEach { (key, value) ->
          append(sb, key, value)
      }
  }

  @Suppress("SameParameterValue")
  private suspend fun createRequest(authString: String, authPassword: String, error: ErrorBean): StringBuilder {
    val sb = StringBuilder(8192)
    appendAppInfo(sb)
    append(sb, "user.login", authString)
    append(sb, "user.password", authPassword)
    append(sb, "error.message", error.logMessage ?: "")
    append(sb, "error.stacktrace", error.throwable.messageString + "\n" + error.throwable.stacktraceString)
    append(sb, "error.description", error.userComment)
    return sb
  }

  /**
   * Null or empty values are skipped, so the key is left out rather than sent blank. The '&'
   * separator goes in only when something was already written: appending a=1 and then b="x y"
   * gives "a=1&b=x%20y".
   */
  private fun append(sb: StringBuilder, key: String, value: String?) {
    if (!value.isNullOrEmpty()) {
      val encodedValue = value.encodeURLParameter()
      if (sb.isNotEmpty()) {
        sb.append('&')
      }
      sb.append(key).append('=').append(encodedValue)
    }
  }

  private suspend fun post(url: String, formData: CharSequence): HttpResponse {
    // A client derived from the shared one is set up for each call with gzip content encoding and
    // UTF-8 as the send and fallback charsets.
    val httpClient = requireHttpClient().httpClient().config {
        install(ContentEncoding) {
            gzip()
            mode = ContentEncodingConfig.Mode.All
        }
        Charsets {
            register(Charsets.UTF_8)
            sendCharset = Charsets.UTF_8
            responseCharsetFallback = Charsets.UTF_8
        }
    }
    // The request runs on the IO dispatcher, and the finally block closes the per-call client
    // whether execute returns or throws.
    return withContext(Dispatchers.multiplatformIO) {
        try {
            val httpStatement = HttpStatement(HttpRequestBuilder().apply {
                url(url)
                contentType(ContentType.Application.FormUrlEncoded.withParameter("charset", Charsets.UTF_8.name))
                // The form data is already URL-encoded, so each char fits into one byte.
                setBody(formData.map { it.code.toByte() }.toByteArray())
                // Marks the body for gzip compression, which the ContentEncoding plugin installed
                // above carries out.
                compress(GZipEncoder.name)
                method = HttpMethod.Post
            }, httpClient)
            httpStatement.execute()
        } finally {
            httpClient.close()
        }
    }
  }

}
