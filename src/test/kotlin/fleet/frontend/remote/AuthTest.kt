/*
 * Checks the frontend's client authorization flow against a local OAuth token server that
 * exchanges the refresh token "refresh" for "access". Each test runs in runFrontend's after block
 * under a 10-second timeout. Before the flow is created, a test can put a token into the in-memory
 * keychain under spaceKey(server.url). Tests call authenticate with a set of option names and
 * watch the entities the flow creates: login requests, failed attempts and workspace availability.
 * Deleting a failure entity in a change dismisses it, and the flow then continues.
 */
package fleet.frontend.remote

import com.jetbrains.rhizomedb.entity
import fleet.api.WorkspaceId
import fleet.api.auth.SpaceAuthOptions
import fleet.common.oauth.OAuthTokenServer
import fleet.dock.api.InMemoryKeychain
import fleet.dock.api.KeychainApi
import fleet.dock.connectors.ShipAvailability
import fleet.frontend.auth.SpaceResult
import fleet.frontend.auth.clientAuthorizationFlow
import fleet.frontend.auth.issueSpaceAccessToken
import fleet.frontend.auth.spaceKey
import fleet.frontend.connection.FailedAuthAttempt
import fleet.frontend.connection.LoginIntoSpaceEntity
import fleet.frontend.connection.RemoteWorkspaceAvailabilityEntity
import fleet.frontend.runFrontend
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.net.requireHttpClient
import fleet.rpc.relay.AuthenticationOptions
import fleet.rpc.relay.ClientAuthorizationFlow
import fleet.rpc.relay.Guest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull

class AuthTest {
  /**
   * Only "refresh" maps to an access token. Other refresh tokens are refused with status 400 and
   * "invalid refresh token", as the last test shows.
   */
  private val server = OAuthTokenServer(mapOf("refresh" to "access"))
  /**
   * Transport message expected from every successful exchange.
   */
  private val access = JsonPrimitive("access")

  /**
   * Set before any frontend starts, so the OAuth client reads these values.
   */
  init {
    System.setProperty("fleet.oauth.clientId", "id")
    System.setProperty("fleet.oauth.clientSecret", "secret")
  }

  @AfterTest
  fun stop() = server.close()

  /**
   * SPACE_OAUTH carries serialized SpaceAuthOptions pointing at the local server and workspace
   * "ws". Every other option name gets the plain string "ws".
   */
  private fun options(vararg names: String) = AuthenticationOptions(names.associateWith {
    if (it == "SPACE_OAUTH") Json.encodeToJsonElement(SpaceAuthOptions(server.url, WorkspaceId("ws"))) else JsonPrimitive("ws")
  })

  /**
   * The cast requires the context keychain to be the InMemoryKeychain.
   */
  private suspend fun store(token: String) = (KeychainApi.fromContext() as InMemoryKeychain).setPassword(spaceKey(server.url), token)

  /**
   * With a null token nothing is stored. Otherwise the token is stored before the flow is
   * obtained, so the flow can find it at once.
   */
  private fun frontend(token: String?, body: suspend CoroutineScope.(ClientAuthorizationFlow) -> Unit) {
    runFrontend("", after = { withTimeout(10_000) { token?.let { store(it) }; body(clientAuthorizationFlow()) } })
  }

  @Test
  fun `a stored refresh token is exchanged for an access token`() = frontend("refresh") { flow ->
    val attempt = flow.authenticate(options("SPACE_OAUTH"))
    // With a stored refresh token, SPACE_OAUTH is chosen and the access token is sent.
    assertEquals("SPACE_OAUTH", attempt.chosenOption)
    assertEquals(access, attempt.transportMessage)
    // No login request appears, because the stored token was enough.
    assertEquals(emptySet(), LoginIntoSpaceEntity.all())
  }

  @Test
  fun `without a stored token the flow asks for a login and waits for the keychain`() = frontend(null) { flow ->
    val attempt = async { flow.authenticate(options("SPACE_OAUTH")) }
    // The flow publishes a login request keyed by the server URL and stays suspended until the
    // keychain has a token.
    waitForNotNull { entity(LoginIntoSpaceEntity.instance, server.url) }
    // Storing the token resumes the pending authenticate call.
    store("refresh")
    assertEquals(access, attempt.await().transportMessage)
  }

  @Test
  fun `a refused exchange is shown until dismissed, then everyone is accepted`() = frontend("stale") { flow ->
    val attempt = async { flow.authenticate(options("SPACE_OAUTH", "ACCEPT_EVERYONE")) }
    // The "stale" token is refused, and the refusal is shown as a FailedAuthAttempt.
    val failure = waitForNotNull { FailedAuthAttempt.all().firstOrNull() }
    assertContains(failure.reason, "invalid refresh token")
    // While the failure is shown, authenticate has not returned.
    assertFalse(attempt.isCompleted)
    // Dismissing the failure lets the flow fall back to ACCEPT_EVERYONE, whose transport message
    // is JsonNull.
    change { delete(failure) }
    assertEquals(JsonNull, attempt.await().transportMessage)
  }

  @Test
  fun `the waiting list shows the connection code and sends it`() = frontend(null) { flow ->
    val attempt = flow.authenticate(options("WAITING_LIST", "WORKSPACE_NAME"))
    // The WAITING_LIST answer is a serialized Guest carrying the connection code.
    val guest = Json.decodeFromJsonElement(Guest.serializer(), attempt.transportMessage)
    assertEquals("WAITING_LIST", attempt.chosenOption)
    // The availability entity shows both the workspace name "ws" and that code.
    assertNotNull(entity(RemoteWorkspaceAvailabilityEntity.availability, ShipAvailability.Unavailable("Connecting to ws\u2026", "Connection code: ${guest.code}")))
  }

  @Test
  fun `no usable option is denied and the next attempt skips the stored token`() = frontend("refresh") { flow ->
    val denied = async { runCatching { flow.authenticate(options("KERBEROS")) } }
    val failure = waitForNotNull { FailedAuthAttempt.all().firstOrNull() }
    // An unsupported option alone produces a failure that names it.
    assertContains(failure.reason, "KERBEROS")
    change { delete(failure) }
    // Only after the dismissal does authenticate fail, with "No authentication options".
    assertContains(denied.await().exceptionOrNull()!!.message!!, "No authentication options")
    assertEquals(access, flow.authenticate(options("SPACE_OAUTH")).transportMessage)
    // The next attempt still yields the access token, but one login request was created, so it did
    // not go straight to the stored token.
    assertEquals(1, LoginIntoSpaceEntity.all().size)
  }

  @Test
  fun `issueSpaceAccessToken gives the token or the server's refusal`() = frontend(null) {
    val client = requireHttpClient().httpClient()
    // "refresh" is exchanged and returns Success with the access token.
    assertEquals(SpaceResult.Success(access), issueSpaceAccessToken(client, "refresh", server.url, WorkspaceId("ws")))
    // Any other refresh token comes back as Failure carrying the HTTP status and the body.
    val refused = issueSpaceAccessToken(client, "other", server.url, WorkspaceId("ws")) as SpaceResult.Failure
    assertEquals(400, refused.status)
    assertContains(refused.response, "invalid refresh token")
  }
}
