// Stand-in for fleet.dock.connectors.localStorage: reading and writing the dock's LocalStorage.
package fleet.dock.connectors.localStorage

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey

fun LocalStorage.getString(key: LocalStorageKey): String? = values[key]

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun LocalStorage.putString(key: LocalStorageKey, value: String) {
  values[key] = value
}
