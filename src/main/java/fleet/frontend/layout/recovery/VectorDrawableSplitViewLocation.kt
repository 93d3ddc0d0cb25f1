/*
 * Serializable record pairing a file address with an optional editor location, which decodes as
 * null when omitted.
 */
package fleet.frontend.layout.recovery

import fleet.api.FileAddress
import fleet.frontend.navigation.FileViewLocation
import kotlinx.serialization.Serializable

@Serializable
private data class VectorDrawableSplitViewLocation(
  val address: FileAddress,
  val editorLocation: FileViewLocation? = null,
)
