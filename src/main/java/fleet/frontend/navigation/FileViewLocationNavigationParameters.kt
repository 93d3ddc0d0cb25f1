/*
 * Holds one Boolean navigation parameter key, serialized under the name IgnoreOpeningAsBig, for
 * file view locations.
 */
package fleet.frontend.navigation

import fleet.util.openmap.SerializableKey
import kotlinx.serialization.builtins.serializer

object FileViewLocationNavigationParameters {
  val IgnoreOpeningAsBig: SerializableKey<Boolean, NavigationParameters> = NavigationParameterKey(
    "IgnoreOpeningAsBig",
    Boolean.serializer()
  )
}
