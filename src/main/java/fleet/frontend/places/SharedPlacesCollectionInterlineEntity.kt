/*
 * Declares a durable rhizomedb entity type whose instances are read through delegated properties
 * backed by the attribute objects in its companion, so each property read resolves the matching
 * reference attribute for this entity's eid.
 */
package fleet.frontend.places

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.document.SharedRangeMarker
import fleet.common.places.PlaceCollectionEntity
import fleet.common.user.UserEntity
import fleet.kernel.DurableEntityType

// Entity linking a user to a place collection and its shared range marker.
internal data class SharedPlacesCollectionInterlineEntity(override val eid: EID) : Entity {
  val user: UserEntity by UserAttr
  /**
   * Nullable because its attribute is declared with optionalRef, while the user and range marker
   * references use requiredRef.
   */
  val placeCollection: PlaceCollectionEntity? by PlaceCollectionAttr
  val sharedRangeMarker: SharedRangeMarker by SharedRangeMarkerAttr

  companion object : DurableEntityType<SharedPlacesCollectionInterlineEntity>(
    SharedPlacesCollectionInterlineEntity::class,
    ::SharedPlacesCollectionInterlineEntity
  ) {
    val UserAttr = requiredRef<UserEntity>("user")
    val PlaceCollectionAttr = optionalRef<PlaceCollectionEntity>("placeCollection", RefFlags.CASCADE_DELETE_BY)
    val SharedRangeMarkerAttr = requiredRef<SharedRangeMarker>("sharedRangeMarker", RefFlags.CASCADE_DELETE_BY)
  }
}
