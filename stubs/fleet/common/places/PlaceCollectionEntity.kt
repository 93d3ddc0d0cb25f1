// Stand-in for fleet.common.places: a collection of places.
package fleet.common.places

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity

data class PlaceCollectionEntity(override val eid: EID) : Entity
