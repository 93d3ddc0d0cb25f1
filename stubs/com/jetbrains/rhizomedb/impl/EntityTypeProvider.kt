// Stand-in for com.jetbrains.rhizomedb.impl: the hook through which a module lists its entity types.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EntityType

interface EntityTypeProvider {
  fun getEntityTypes(): List<EntityType<*>>
}
