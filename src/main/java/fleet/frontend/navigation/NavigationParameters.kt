/*
 * Carries navigation options as a map from key names to JSON values, plus an optional file
 * descriptor. Typed keys decode a value when it is read. Callers fill the map through the
 * builder-taking factory, and readers call `data[key]`. That call finds the JSON by the key's name
 * and decodes it with the key's serializer; a name that is absent yields null. The file also
 * defines serializable locations, carets and ranges, and turns a serialized view location back
 * into a typed one when its view type id is recognised.
 */
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.EID
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.common.document.DocumentEntity
import fleet.util.openmap.SerializableKey
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
class NavigationParameters(
  val fileDescriptor: FileDescriptor? = null,
  private val values: Map<String, JsonElement> = emptyMap(),
) {
  /**
   * Each read builds a new Data wrapper over the same map, so reads are cheap and nothing is
   * cached between them.
   */
  val data: Data
    get() = Data(values)

  class Data(private val values: Map<String, JsonElement>) {
    // Decoding uses the default Json configuration, so a stored value that does not fit the key's
    // serializer throws instead of returning null.
    operator fun <T : Any> get(key: SerializableKey<T, NavigationParameters>): T? =
      values[key.name]?.let { Json.decodeFromJsonElement(key.serializer, it) }
  }

  companion object {
    val preserveMultiCaret = NavigationParameterKey("preserveMultiCaret", Boolean.serializer())
  }
}

/**
 * The builder fills a fresh map, and the file descriptor stays at its null default.
 */
fun NavigationParameters(build: MutableMap<String, JsonElement>.() -> Unit): NavigationParameters =
  NavigationParameters(values = buildMap(build))

/**
 * The name is the map key, so two keys with the same name read and write the same entry whatever
 * their serializers.
 */
class NavigationParameterKey<T : Any>(override val name: String, override val serializer: KSerializer<T>) : SerializableKey<T, NavigationParameters>

object EditorNavigationParameters {
  val range = NavigationParameterKey("range", NavigationRange.serializer())
  val searchEntryRange = NavigationParameterKey("searchEntryRange", NavigationRange.serializer())
  val targetMatchRange = NavigationParameterKey("targetMatchRange", NavigationRange.serializer())
  val prebuildFolds = NavigationParameterKey("prebuildFolds", Boolean.serializer())
}

val serializedViewLocationNavigationParameter = NavigationParameterKey("serializedViewLocation", SerializedViewLocation.serializer())

/** A file, or an in-memory document such as a scratch. */
@Serializable
data class NavigationLocation(val fileAddress: FileAddress? = null, val documentId: EID? = null)

/**
 * The `when` has a single branch for Address; because it is an expression, that branch must cover
 * every FileDescriptor for this to compile.
 */
fun navigationLocation(fileDescriptor: FileDescriptor): NavigationLocation = when (fileDescriptor) {
  is FileDescriptor.Address -> NavigationLocation(fileAddress = fileDescriptor.address)
}

/**
 * Only documentId is set and fileAddress stays null, which makes documentOf in Views.kt take the
 * id path.
 */
fun navigationLocation(document: DocumentEntity): NavigationLocation = NavigationLocation(documentId = document.eid)

@Serializable
data class NavigationCaretPosition(val offset: Long)

@Serializable
data class NavigationRange(val start: Long, val end: Long)

@Serializable
data class SerializedViewLocation(val viewTypeId: String, val location: JsonElement)

class ViewLocation<T>(val location: T)

/**
 * Only FileViewId's id is recognised, and any other viewTypeId gives null; the location JSON must
 * fit FileViewLocation's serializer or decoding throws.
 */
fun viewLocation(serialized: SerializedViewLocation): ViewLocation<*>? = when (serialized.viewTypeId) {
  FileViewId.id -> ViewLocation(Json.decodeFromJsonElement(FileViewLocation.serializer(), serialized.location))
  else -> null
}
