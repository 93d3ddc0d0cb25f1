/*
 * Returns two entity types, the thunk layout entity and NavigationContext, to whatever collects
 * EntityTypeProvider implementations.
 */
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

internal object NavigationThunkLayoutEntityEntityTypeProvider: EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<out Entity>> =
    listOf(NavigationThunkLayoutEntity, NavigationContext)
}
