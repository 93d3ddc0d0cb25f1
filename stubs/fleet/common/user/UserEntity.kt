// Stand-in for fleet.common.user: a user.
package fleet.common.user

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity

data class UserEntity(override val eid: EID) : Entity
