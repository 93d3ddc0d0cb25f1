/*
 * Declares a retractable layout entity whose attributes live in the rhizomedb companion: display
 * name, icon key, serialized view location, a priority flag and a completion job. Each property
 * reads its value by delegating to the matching companion attribute, and fileAddress and
 * thunkHeader derive their results from those properties.
 */
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RetractableEntity
import fleet.api.FileAddress
import fleet.compose.theme.ThemeKey
import fleet.frontend.layout.LayoutEntity
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CompletableJob
import kotlinx.serialization.builtins.serializer

data class NavigationThunkLayoutEntity(override val eid: Int) : LayoutEntity, RetractableEntity {
  companion object : EntityType<NavigationThunkLayoutEntity>(NavigationThunkLayoutEntity::class, ::NavigationThunkLayoutEntity) {
    val logger: KLogger = KLoggers.logger(NavigationThunkLayoutEntity::class)
    val DisplayNameAttr = optionalValue("displayName", String.serializer())
    val IconKeyAttr = optionalValue("iconKey", String.serializer())
    val ViewLocationAttr = requiredValue("viewLocation", SerializedViewLocation.serializer())
    val PriorityAttr = requiredValue("priority", Boolean.serializer())
    /**
     * Unlike the attributes above, this one takes no serializer.
     */
    val CompletableAttr = requiredTransient<CompletableJob>("completable")
  }

  internal val displayName: String? by DisplayNameAttr
  internal val iconKey: String? by IconKeyAttr
  internal val serializedViewLocation: SerializedViewLocation by ViewLocationAttr
  internal val priority: Boolean by PriorityAttr
  internal val completable: CompletableJob by CompletableAttr

  val fileAddress: FileAddress?
    get() {
      // Decodes the stored location first; a null result from decoding, or any non-file location,
      // gives null.
      return when(val viewLocation = viewLocation(serializedViewLocation)?.location) {
        is FileViewLocation -> {
          // A file location can still yield null here when its own location is null.
          viewLocation.location?.fileAddress
        }
        else -> null
      }
    }

  /**
   * Both title arguments use the display name, and fall back to "Unknown" when it is absent.
   */
  fun thunkHeader(): ViewHeader {
    return ViewHeader(
      displayName ?: "Unknown",
      displayName ?: "Unknown",
      icon(),
      null,
    )
  }

  /**
   * Returns null whatever iconKey holds, so thunkHeader passes no icon.
   */
  fun icon(): ThemeKey<String>? =
    null
}
