// Stand-in for fleet.util.openmap: a typed key of an open map.
package fleet.util.openmap

import kotlinx.serialization.KSerializer

interface SerializableKey<V : Any, Domain> {
  val name: String
  val serializer: KSerializer<V>
}
