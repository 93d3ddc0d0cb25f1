package fleet.frontend.auth

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.serialization.json.JsonElement

internal object ClientAuthorization {
  val logger: KLogger = KLoggers.logger(ClientAuthorization::class)
}

/** The result of exchanging a refresh token for an access token. */
sealed interface SpaceResult {
  data class Success(val token: JsonElement) : SpaceResult
  data class Failure(val status: Int, val response: String) : SpaceResult
}
