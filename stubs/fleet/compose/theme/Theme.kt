// Stand-in for fleet.compose.theme: a parsed theme, read through typed keys.
package fleet.compose.theme

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class ThemeKey<T>(val name: String, val serializer: KSerializer<T>)

class ThemeMap(private val values: JsonObject) {
  operator fun <T> get(key: ThemeKey<T>): T? = values[key.name]?.let { Json.decodeFromJsonElement(key.serializer, it) }
}

class Theme(val map: ThemeMap) {
  fun <T> getOrNull(key: ThemeKey<T>): T? = map[key]
}
