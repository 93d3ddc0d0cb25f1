package fleet.frontend.notifications.exceptions

import java.net.InetAddress
import java.util.UUID

/** A stable anonymous id of this user on this machine; null when the machine has no name. */
suspend fun generateDeviceId(): String? =
  runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.let { host ->
    UUID.nameUUIDFromBytes("$host/${System.getProperty("user.name")}".encodeToByteArray()).toString()
  }
