// Stand-in for fleet.compose.theme.keys: the theme entries the frontend reads.
package fleet.compose.theme.keys

import fleet.compose.theme.ThemeKey
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

@Serializable
enum class ThemeKind {
  @SerialName("light") Light,
  @SerialName("dark") Dark,
}

object ThemeKeys {
  val themeName: ThemeKey<String> = ThemeKey("name", String.serializer())
  val themeKind: ThemeKey<ThemeKind> = ThemeKey("kind", ThemeKind.serializer())
}
