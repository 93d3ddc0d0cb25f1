// Stand-in for fleet.navigation.common.api: the id of a view type, tied to its location type.
package fleet.navigation.common.api

data class ViewTypeId<T>(val id: String)
