// Stand-in for com.jetbrains.rhizomedb: one in-memory entity store, bound process-wide.
package com.jetbrains.rhizomedb

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

interface Entity {
  val eid: EID
}

interface RetractableEntity : Entity

enum class RefFlags { CASCADE_DELETE_BY }

interface Q

interface CachedQuery<T> {
  fun DbContext<Q>.query(): T
}

class DbContext<QQ> {
  companion object {
    /**
     * The stub checks one process-wide store here, whereas rhizomedb binds its DbContext per
     * thread.
     */
    fun isBound(): Boolean = Store.current != null
  }
}

class Attribute internal constructor(val name: String, internal val isRef: Boolean, internal val cascade: Boolean, internal val unique: Boolean = false)

abstract class Attributes<E : Entity> {
  open class Required<T : Any> internal constructor(internal val attribute: Attribute) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T =
      Store.bound().read(thisRef.eid, attribute) as T? ?: error("entity ${thisRef.eid} has no ${attribute.name}")

    operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T) {
      Store.bound().write(thisRef.eid, attribute, value)
    }
  }

  open class Optional<T : Any> internal constructor(internal val attribute: Attribute) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T? = Store.bound().read(thisRef.eid, attribute) as T?
  }

  inner class OwnedRequired<T : Any> internal constructor(attribute: Attribute) : Required<T>(attribute)

  /**
   * The serializer is ignored here, as it is in optionalValue, so a value attribute acts just like
   * a transient one, whereas rhizomedb uses the serializer to serialize values and never
   * serializes transient ones.
   */
  fun <T : Any> requiredValue(name: String, serializer: KSerializer<T>, unique: Boolean = false): OwnedRequired<T> =
    OwnedRequired(Attribute(name, false, false, unique))

  fun <T : Any> optionalValue(name: String, serializer: KSerializer<T>): Optional<T> = Optional(Attribute(name, false, false))

  fun <T : Any> requiredTransient(name: String): OwnedRequired<T> = OwnedRequired(Attribute(name, false, false))

  fun <T : Any> optionalTransient(name: String): Optional<T> = Optional(Attribute(name, false, false))

  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): OwnedRequired<T> =
    OwnedRequired(Attribute(name, true, RefFlags.CASCADE_DELETE_BY in flags))

  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags): Optional<T> =
    Optional(Attribute(name, true, RefFlags.CASCADE_DELETE_BY in flags))
}

open class EntityType<E : Entity>(entityClass: KClass<E>?, internal val constructor: (EID) -> E) : Attributes<E>() {
  constructor(constructor: (EID) -> E) : this(null, constructor)

  fun all(): Set<E> = Store.bound().all(this)

  fun single(): E = all().single()
}

class EntityBuilder internal constructor() {
  internal val values = LinkedHashMap<Attribute, Any?>()

  operator fun <V : Any> set(attribute: Attributes.Required<V>, value: V) {
    values[attribute.attribute] = value
  }

  operator fun <V : Any> set(attribute: Attributes.Optional<V>, value: V?) {
    values[attribute.attribute] = value
  }
}

abstract class ChangeScope {
  fun <E : Entity> new(entityType: EntityType<E>, build: EntityBuilder.(EntityBuilder) -> Unit): E {
    val store = Store.bound()
    val values = EntityBuilder().apply { build(this) }.values
    // A unique value that an entity of this type already holds updates that entity instead of making a second.
    val eid = values.entries.firstNotNullOfOrNull { (attribute, value) ->
      if (attribute.unique && value != null) store.find(attribute, value).firstOrNull { it in entityType.all() }?.eid else null
    } ?: store.create(entityType)
    values.forEach { (attribute, value) -> store.write(eid, attribute, value) }
    return entityType.constructor(eid)
  }

  @JvmName("newOf")
  fun <E : Entity> EntityType<E>.new(build: EntityBuilder.(EntityBuilder) -> Unit): E = new(this, build)

  fun <E : Entity, V : Any> EntityType<E>.upsert(attribute: Attributes.Required<V>, value: V, build: EntityBuilder.(EntityBuilder) -> Unit): E {
    val existing = all().firstOrNull { Store.bound().read(it.eid, attribute.attribute) == value }
      ?: return new(this) { set(attribute, value); build(it) }
    Store.bound().apply(existing.eid, build)
    return existing
  }

  fun delete(entity: Entity) {
    Store.bound().delete(entity.eid)
  }

  fun <V : Any> set(entity: Entity, attribute: Attributes.Required<V>, value: V) {
    Store.bound().write(entity.eid, attribute.attribute, value)
  }

  @JvmName("setOn")
  operator fun <V : Any> Entity.set(attribute: Attributes.Required<V>, value: V) {
    set(this, attribute, value)
  }
}

fun Entity.exists(): Boolean = Store.bound().exists(eid)

@JvmName("existsEntity")
fun exists(entity: Entity): Boolean = entity.exists()

fun <E : Entity, V : Any> entity(attribute: Attributes<E>.OwnedRequired<V>, value: V): E? = entities(attribute, value).firstOrNull()

@Suppress("UNCHECKED_CAST")
fun <E : Entity, V : Any> entities(attribute: Attributes<E>.OwnedRequired<V>, value: V): Set<E> =
  Store.bound().find(attribute.attribute, value) as Set<E>

/** Starts a fresh store and binds it process-wide; durable entity types must then be registered. */
fun startStore() {
  Store.current = Store()
}

fun stopStore() {
  Store.current = null
}

fun registerEntityTypes(types: List<EntityType<*>>) {
  synchronized(Store.bound()) { Store.bound().registered += types }
}

internal class Store {
  val version = MutableStateFlow(0L)
  val registered = HashSet<EntityType<*>>()
  private val types = LinkedHashMap<EID, EntityType<*>>()
  private val values = HashMap<EID, HashMap<Attribute, Any>>()
  private var nextEid = 1
  private var changeDepth = 0

  @Synchronized
  fun <T> change(body: () -> T): T {
    changeDepth++
    try {
      return body()
    }
    finally {
      changeDepth--
      version.value++
    }
  }

  @Synchronized
  fun read(eid: EID, attribute: Attribute): Any? = values[eid]?.get(attribute)

  @Synchronized
  fun exists(eid: EID): Boolean = eid in types

  @Synchronized
  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> all(type: EntityType<E>): Set<E> =
    types.filterValues { it === type }.keys.mapTo(LinkedHashSet()) { type.constructor(it) }

  @Synchronized
  fun find(attribute: Attribute, value: Any): Set<Entity> =
    values.filterValues { it[attribute] == value }.keys.sorted().mapTo(LinkedHashSet()) { types.getValue(it).constructor(it) }

  @Synchronized
  fun create(type: EntityType<*>): EID {
    checkChange()
    require(type !is fleet.kernel.DurableEntityType<*> || type in registered) { "unknown entity type: $type" }
    val eid = nextEid++
    types[eid] = type
    values[eid] = HashMap()
    return eid
  }

  @Synchronized
  fun apply(eid: EID, build: EntityBuilder.(EntityBuilder) -> Unit) {
    val builder = EntityBuilder().apply { build(this) }
    builder.values.forEach { (attribute, value) -> write(eid, attribute, value) }
  }

  @Synchronized
  fun write(eid: EID, attribute: Attribute, value: Any?) {
    checkChange()
    val entityValues = values[eid] ?: error("entity $eid does not exist")
    if (value == null) entityValues.remove(attribute) else entityValues[attribute] = value
  }

  @Synchronized
  fun delete(eid: EID) {
    checkChange()
    types.remove(eid) ?: return
    values.remove(eid)
    for ((holder, holderValues) in values.entries.toList()) {
      for ((attribute, value) in holderValues.entries.toList()) {
        if (attribute.isRef && (value as Entity).eid == eid) {
          if (attribute.cascade) delete(holder) else holderValues.remove(attribute)
        }
      }
    }
  }

  private fun checkChange() = check(changeDepth > 0) { "writes need a change { }" }

  companion object {
    @Volatile
    var current: Store? = null

    fun bound(): Store = current ?: error("the entity store is not started")
  }
}
