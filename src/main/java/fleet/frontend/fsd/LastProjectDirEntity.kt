/*
 * Defines a durable entity holding one required FileAddress under the attribute "address". The
 * address property reads and writes that attribute through the companion's delegate, and the value
 * is serialized with FileAddress's serializer.
 */
package fleet.frontend.fsd

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.kernel.DurableEntityType

internal data class LastProjectDirEntity(override val eid: EID) : Entity {
  var address: FileAddress by Companion.addressAttr

  companion object : DurableEntityType<LastProjectDirEntity>(LastProjectDirEntity::class, ::LastProjectDirEntity) {
    val addressAttr: Attributes.Required<FileAddress> = requiredValue("address", FileAddress.serializer())
  }
}
