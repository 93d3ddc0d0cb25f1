// Stand-in for fleet.common.plugins: the running ship's version, from its descriptor's metadata.
package fleet.common.plugins

import fleet.dock.connectors.defaultShipDescriptor
import kotlinx.coroutines.currentCoroutineContext

data class ShipVersion(val version: String)

data class PluginVersion(val major: Int, val minor: Int)

suspend fun currentShipVersion(): ShipVersion =
  ShipVersion(currentCoroutineContext().defaultShipDescriptor.meta["version"] ?: error("the ship descriptor has no version"))

suspend fun currentShipPluginVersion(): PluginVersion {
  val (major, minor) = currentShipVersion().version.split('.', '-')
  return PluginVersion(major.toInt(), minor.toInt())
}
