/*
 * Chooses how a client authenticates to a workspace relay from the options the server offers and
 * builds the matching authentication attempt. The order is: Space OAuth first, then the waiting
 * list, then accept-everyone. The OAuth path reads a refresh token from the keychain, or waits for
 * the user to log in, then exchanges it for an access token over HTTP. Failures and login prompts
 * are recorded as entities in a `change` block, and the flow suspends until the UI side clears or
 * fulfils them.
 */
package fleet.frontend.auth

import fleet.api.WorkspaceId
import fleet.api.auth.SpaceAuthOptions
import fleet.common.oauth.OAuthServer
import fleet.dock.api.KeychainApi
import fleet.dock.api.KeychainKey
import fleet.dock.connectors.ShipAvailability
import fleet.frontend.connection.FailedAuthAttempt
import fleet.frontend.connection.LoginIntoSpaceEntity
import fleet.frontend.connection.RemoteWorkspaceAvailabilityEntity
import fleet.frontend.user.userNameFromSettingsOrDefault
import fleet.kernel.change
import fleet.kernel.waitFor
import fleet.net.HttpClientApi
import fleet.rpc.relay.AuthenticationOptions
import fleet.rpc.relay.ClientAuthorizationFlow
import fleet.rpc.relay.Guest
import fleet.rpc.relay.generateCode
import fleet.util.async.catching
import fleet.util.encodeToByteArrayUtf8
import fleet.util.urlSafeBase64WithOptionalPadding
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

fun clientAuthorizationFlow(): ClientAuthorizationFlow {
  val logger = ClientAuthorization.logger
  return object : ClientAuthorizationFlow {
    /**
     * Lives on the returned object, so it persists across `authenticate` calls. It is cleared only
     * when no option matches, so later attempts skip the stored keychain token and go straight to
     * the login prompt.
     */
    var canUseExistingToken = true
    override suspend fun authenticate(opts: AuthenticationOptions): ClientAuthorizationFlow.AuthenticationAttempt {
      if (logger.isInfoEnabled) {
        logger.info("Performing authentication attempt: $opts")
      }
      val proposedAuthenticationOptions = opts.options.keys

      // Null when the server does not offer SPACE_OAUTH, in which case the whole OAuth block below
      // is skipped.
      val spaceOAuthOptions = opts.options["SPACE_OAUTH"]?.let { Json.decodeFromJsonElement(SpaceAuthOptions.serializer(), it) }
      val keychain = KeychainApi.fromContext()!!
      val httpClient = coroutineContext[HttpClientApi]?.httpClient() ?: error("must have an HttpClientApi in coroutine context")

      spaceOAuthOptions?.also { oauth ->
        val oAuthRefreshToken = if (canUseExistingToken) {
          keychain.getPassword(spaceKey(oauth.spaceInstance)).getOrNull()
        }
        else {
          null
        }
        // With no usable stored token, this suspends until a token for this instance appears in
        // the keychain cache.
        val refreshToken = if (oAuthRefreshToken == null) {
          notifyLoginIntoSpace(keychain, oauth.spaceInstance)
        }
        else {
          if (logger.isInfoEnabled) {
            logger.info("have existing RefreshToken")
          }
          // A stored token that works returns from `authenticate` at once. A Failure result or a
          // thrown exception instead prompts a fresh login, and the token from that login is used
          // below.
          catching {
            issueSpaceAccessToken(httpClient, oAuthRefreshToken, oauth.spaceInstance, oauth.workspaceId)
          }.map { result ->
            when (result) {
              is SpaceResult.Success -> {
                if (logger.isInfoEnabled) {
                  logger.info("Succeed to issue access token")
                }
                return spaceAuthenticationAttempt(result.token)
              }
              is SpaceResult.Failure -> {
                if (logger.isInfoEnabled) {
                  logger.info("Failed to issue access token")
                }
                notifyLoginIntoSpace(keychain, oauth.spaceInstance)
              }
            }
          }.getOrElse {
            notifyLoginIntoSpace(keychain, oauth.spaceInstance)
          }
        }
        if(logger.isDebugEnabled){
          logger.debug("issue a new space access token")
        }
        // Reached only after a new login or a failed stored token. If this exchange also fails,
        // `notifyAccessDenied` suspends until the failure is cleared, and control then falls
        // through to the non-OAuth options.
        catching {
          issueSpaceAccessToken(httpClient, refreshToken, oauth.spaceInstance, oauth.workspaceId)
        }.run {
          // `also` yields the non-null throwable, so the elvis branch runs only when the exchange
          // did not throw.
          this.exceptionOrNull()?.also { error ->
            logger.warn(error, "Failed to gain access from space")
            notifyAccessDenied(error.message ?: error.stackTraceToString())
          } ?: this.getOrThrow().let {
            when (it) {
              is SpaceResult.Success -> {
                return spaceAuthenticationAttempt(it.token)
              }
              is SpaceResult.Failure -> {
                if (logger.isInfoEnabled) {
                  logger.info("Failed to gain access from space: ${it.response}")
                }
                notifyAccessDenied(it.response)
              }
            }
          }
        }
      }

      val waitingListOptions = opts.options["WAITING_LIST"]
      return if (waitingListOptions != null) {
        // The same code is shown in the availability status and sent inside the Guest transport
        // message.
        val code = generateCode()
        val guestName = userNameFromSettingsOrDefault()
        // "<untitled>" is used when WORKSPACE_NAME is absent.
        val workspaceName = opts.options["WORKSPACE_NAME"]?.let { Json.decodeFromJsonElement<String>(it) } ?: "<untitled>"

        change {
          RemoteWorkspaceAvailabilityEntity.newOrMutate(this, ShipAvailability.Unavailable("Connecting to $workspaceName\u2026", "Connection code: $code"))
        }

        ClientAuthorizationFlow.AuthenticationAttempt(
          chosenOption = "WAITING_LIST",
          transportMessage = Json.encodeToJsonElement(Guest.serializer(), Guest(guestName, code)),
          onAuthenticationFailure = {
            notifyAccessDenied(it.reason)
          }
        )
      }
      else opts.options["ACCEPT_EVERYONE"]?.let {
        // Unlike the other options, a rejection here throws with the server's reason instead of
        // recording a failed attempt.
        ClientAuthorizationFlow.AuthenticationAttempt(
          chosenOption = "ACCEPT_EVERYONE",
          JsonNull,
          onAuthenticationFailure = {
            error(it.reason)
          }
        )
      }
      ?: run {
        // This suspends until the failure is dismissed. Only then is the flag cleared and the
        // exception thrown.
        notifyAccessDenied("No authentication options available. Server accepts $proposedAuthenticationOptions")

        // the stored refresh token is skipped on the next attempt
        canUseExistingToken = false
        error("No authentication options available, force another connection attempt")
      }
    }
  }
}

/**
 * Wraps an access token as the SPACE_OAUTH attempt, passing the token JSON through unchanged. A
 * rejection is logged and recorded as a failed attempt, which suspends until it is cleared.
 */
internal fun spaceAuthenticationAttempt(accessToken: JsonElement): ClientAuthorizationFlow.AuthenticationAttempt =
  ClientAuthorizationFlow.AuthenticationAttempt(
    chosenOption = "SPACE_OAUTH",
    transportMessage = accessToken,
    onAuthenticationFailure = {
      ClientAuthorization.logger.info("Access denied: ${it.reason}")
      notifyAccessDenied(it.reason)
    }
  )

/**
 * Marks the workspace unavailable and creates a login request entity for the instance. It then
 * suspends until the keychain cache state holds a value under `spaceKey(instance)` and returns the
 * first such value as the refresh token.
 */
internal suspend fun notifyLoginIntoSpace(keychain: KeychainApi, instance: String): String {
  change {
    val unavailable = RemoteWorkspaceAvailabilityEntity.newOrMutate(this, ShipAvailability.Unavailable())
    LoginIntoSpaceEntity.new {
      it[LoginIntoSpaceEntity.availability] = unavailable
      it[LoginIntoSpaceEntity.instance] = instance
    }
  }
  if(ClientAuthorization.logger.isInfoEnabled) {
    ClientAuthorization.logger.info("waiting for space token")
  }
  return keychain.cacheState.mapNotNull { it[spaceKey(instance)] }.first()
}

internal suspend fun notifyAccessDenied(reason: String) {
  change {
    val unavailable = RemoteWorkspaceAvailabilityEntity.newOrMutate(this, ShipAvailability.Unavailable())
    FailedAuthAttempt.new {
      it[FailedAuthAttempt.availability] = unavailable
      it[FailedAuthAttempt.reason] = reason
    }
  }
  // Waits for every FailedAuthAttempt to be removed, not just the one created above.
  waitFor { FailedAuthAttempt.all().isEmpty() }
}

/**
 * Exchanges a refresh token for an access token with a multipart POST to
 * `$spaceBaseUrl/oauth/token`. A ClientRequestException becomes Failure with the HTTP status code.
 * Any other exception propagates to the caller, including a body that is not a JSON object or
 * lacks access_token.
 */
suspend fun issueSpaceAccessToken(
  httpClient: HttpClient,
  refreshToken: String,
  spaceBaseUrl: String,
  workspaceId: WorkspaceId,
): SpaceResult {
  // Supplies the client id and secret used in the Basic authorization header.
  val oauthServer = OAuthServer.CodeCanvas(spaceBaseUrl)

  return try {
    val formValues = formData {
      append("grant_type", "refresh_token")
      append("refresh_token", refreshToken)
      append("fleet_ws", workspaceId.uid.toString())
      append("scope", "global:NsAdmin.View")
    }

    val response: HttpResponse = HttpStatement(
      builder = HttpRequestBuilder().apply {
        method = HttpMethod.Post
        setBody(MultiPartFormDataContent(formValues))
        url("$spaceBaseUrl/oauth/token")

        headers {
          // The header value is the URL-safe Base64 encoding of the UTF-8 bytes of
          // "clientId:clientSecret".
          append(HttpHeaders.Authorization, "Basic " + urlSafeBase64WithOptionalPadding.encode((oauthServer.clientId + ":" + oauthServer.clientSecret).encodeToByteArrayUtf8()))
        }
      },
      client = httpClient
    ).execute()

    val responseString = response.bodyAsText()
    val responseObject = Json.decodeFromString(JsonObject.serializer(), responseString)
    // The token is kept as a raw JsonElement, so it may be a string or any other JSON value.
    val token = (responseObject["access_token"]
                 ?: error("no access_token in response: $responseObject"))

    SpaceResult.Success(token)
  }
  catch (clientError: ClientRequestException) {
    val response = clientError.response
    SpaceResult.Failure(response.status.value, clientError.message)
  }
}

/**
 * Key under which an instance's refresh token is both read and awaited in the keychain. One entry
 * exists per Space instance URL.
 */
internal fun spaceKey(instance: String) = KeychainKey("Fleet CodeCanvas Token", instance)
