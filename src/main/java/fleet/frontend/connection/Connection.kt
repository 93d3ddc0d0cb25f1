package fleet.frontend.connection

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.dock.connectors.ShipAvailability
import kotlinx.serialization.builtins.serializer

/** The availability of the remote workspace; there is one at most. */
data class RemoteWorkspaceAvailabilityEntity(override val eid: EID) : Entity {
  companion object : EntityType<RemoteWorkspaceAvailabilityEntity>(RemoteWorkspaceAvailabilityEntity::class, ::RemoteWorkspaceAvailabilityEntity) {
    val availability = requiredTransient<ShipAvailability>("availability")

    fun newOrMutate(cs: ChangeScope, availability: ShipAvailability): RemoteWorkspaceAvailabilityEntity =
      all().firstOrNull()?.also { cs.set(it, RemoteWorkspaceAvailabilityEntity.availability, availability) }
      ?: cs.new(this) { it[RemoteWorkspaceAvailabilityEntity.availability] = availability }
  }
}

/** Asks the UI to log in to [instance]; the UI puts the token into the keychain. */
data class LoginIntoSpaceEntity(override val eid: EID) : Entity {
  companion object : EntityType<LoginIntoSpaceEntity>(LoginIntoSpaceEntity::class, ::LoginIntoSpaceEntity) {
    val availability = requiredRef<RemoteWorkspaceAvailabilityEntity>("availability")
    val instance = requiredValue("instance", String.serializer())
  }
}

/** A denied authentication, shown until the user dismisses (deletes) it. */
data class FailedAuthAttempt(override val eid: EID) : Entity {
  val reason: String by Companion.reason

  companion object : EntityType<FailedAuthAttempt>(FailedAuthAttempt::class, ::FailedAuthAttempt) {
    val availability = requiredRef<RemoteWorkspaceAvailabilityEntity>("availability")
    val reason = requiredValue("reason", String.serializer())
  }
}
