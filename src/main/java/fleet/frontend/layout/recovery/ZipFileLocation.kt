/*
 * Serializable wrapper around a single FileAddress, with no other fields.
 */
package fleet.frontend.layout.recovery

import fleet.api.FileAddress
import kotlinx.serialization.Serializable

@Serializable
private data class ZipFileLocation(val fileAddress: FileAddress)
