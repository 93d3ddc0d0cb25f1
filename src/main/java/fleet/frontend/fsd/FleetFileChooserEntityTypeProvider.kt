/*
 * Registers LastProjectDirEntity as the single entity type this provider supplies to rhizomedb.
 */
package fleet.frontend.fsd

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object FleetFileChooserEntityTypeProvider: EntityTypeProvider {
   override fun getEntityTypes(): List<EntityType<*>> = listOf(
     LastProjectDirEntity
   )
}
