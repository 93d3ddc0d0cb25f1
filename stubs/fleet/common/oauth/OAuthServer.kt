// Stand-in for fleet.common.oauth: OAuth client credentials, taken from system properties.
package fleet.common.oauth

sealed class OAuthServer {
  abstract val clientId: String
  abstract val clientSecret: String

  class CodeCanvas(baseUrl: String) : OAuthServer() {
    override val clientId: String = requiredProperty("fleet.oauth.clientId")
    override val clientSecret: String = requiredProperty("fleet.oauth.clientSecret")
  }
}

private fun requiredProperty(name: String): String = System.getProperty(name) ?: error("system property $name is not set")
