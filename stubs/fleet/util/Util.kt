// Stand-in for fleet.util: small text and error helpers.
package fleet.util

import kotlin.io.encoding.Base64

class ThrowableHolder(val messageString: String, val stacktraceString: String)

fun String.encodeToByteArrayUtf8(): ByteArray = encodeToByteArray()

val urlSafeBase64WithOptionalPadding: Base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL)
