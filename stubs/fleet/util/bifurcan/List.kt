// Stand-in for fleet.util.bifurcan: an immutable list.
package fleet.util.bifurcan

class List<V>(private val items: kotlin.collections.List<V>) : Iterable<V> by items
