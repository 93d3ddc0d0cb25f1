// Stand-in for fleet.rpc.relay: the client side of a relay connection's authentication.
package fleet.rpc.relay

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import java.security.SecureRandom

interface ClientAuthorizationFlow {
  suspend fun authenticate(opts: AuthenticationOptions): AuthenticationAttempt

  class AuthenticationAttempt(
    val chosenOption: String,
    val transportMessage: JsonElement,
    val onAuthenticationFailure: suspend (AuthenticationFailure) -> Unit,
  )

  class AuthenticationFailure(val reason: String)
}

data class AuthenticationOptions(val options: Map<String, JsonElement>)

@Serializable
data class Guest(val name: String, val code: String)

fun generateCode(): String = "%06d".format(SecureRandom().nextInt(1_000_000))
