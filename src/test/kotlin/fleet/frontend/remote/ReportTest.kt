/*
 * Checks error reporting through FleetITNProxy against a local ErrorReportTracker. A system
 * property redirects the report host to that tracker. One test checks the fields of the posted
 * reports and the returned thread id. The other feeds scripted tracker answers and statuses and
 * expects each to become an exception with a matching message.
 */
package fleet.frontend.remote

import fleet.common.plugins.currentShipVersion
import fleet.frontend.notifications.exceptions.FleetITNProxy
import fleet.frontend.runFrontend
import fleet.net.ErrorReportTracker
import fleet.util.ThrowableHolder
import kotlinx.coroutines.CoroutineScope
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class ReportTest {
  /**
   * Local tracker that records posted reports. Its answer and status can be set to script the
   * reply.
   */
  private val tracker = ErrorReportTracker()
  /**
   * The report has message "boom", a two-line stack trace and no user comment.
   */
  private val error = FleetITNProxy.ErrorBean("boom", ThrowableHolder("IllegalStateException: boom", "at A.b(A.kt:1)"), null)

  init {
    // Set before any frontend runs, so reports go to the local tracker.
    System.setProperty("fleet.net.host.ea-report.tracker.example", tracker.url)
  }

  @AfterTest
  fun stop() = tracker.close()

  private fun frontend(body: suspend CoroutineScope.() -> Unit) {
    runFrontend("", after = { body() })
  }

  @Test
  fun `sendError posts the report and passes the thread id on`() = frontend {
    // Stays 0 unless a callback receives a thread id.
    var id = 0
    FleetITNProxy.sendError(error)
    FleetITNProxy.sendError(error) { id = it }
    FleetITNProxy.sendError(error.copy(userComment = "a & b")) { id = it }
    // After the last send, id holds the thread id the tracker returned, 2.
    assertEquals(2, id)
    // Only the first two recorded reports are read.
    val (first, second) = tracker.reports
    assertEquals("Frontend", first["app.name"])
    assertEquals("FL-${currentShipVersion().version}", first["app.build"])
    assertEquals(System.getProperty("java.version"), first["java.version"])
    assertEquals("boom", first["error.message"])
    // The throwable holder's lines are joined with a newline.
    assertEquals("IllegalStateException: boom\nat A.b(A.kt:1)", first["error.stacktrace"])
    assertNull(first["error.description"])
    // The user comment is sent as error.description, with "&" kept as is.
    assertEquals("a & b", second["error.description"])
    // The browse URL ends with the thread id.
    assertEquals("https://ea.tracker.example/browser/ea_reports/2", FleetITNProxy.getBrowseUrl(id))
  }

  @Test
  fun `the tracker's error answers become exceptions`() = frontend {
    // Each row gives a tracker answer, an HTTP status and the text the exception message must
    // contain. For example, an empty answer with 200 gives "Wrong data", and 503 gives a message
    // containing "503".
    for ((answer, status, message) in listOf(
      Triple("unauthorized", 200, "Not authorized: idea_anonymous"), Triple("update 2.0", 200, "Update available: 2.0"),
      Triple("message down", 200, "Message from server: down"), Triple("7", 202, "Non-ok HTTP code: 202"),
      Triple("busy", 503, "503"), Triple("", 200, "Wrong data"),
    )) {
      tracker.answer = answer
      tracker.status = status
      // With a callback, sendError throws instead of calling it.
      assertContains(assertFailsWith<Exception> { FleetITNProxy.sendError(error) {} }.message!!, message)
    }
  }
}
