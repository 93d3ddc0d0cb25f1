// Stand-in for fleet.themes: themes as JSON objects of key to value, two bundled defaults.
package fleet.themes

import fleet.common.settings.SettingsKey
import fleet.compose.theme.Theme
import fleet.compose.theme.ThemeMap
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.ThemeKind
import fleet.dock.api.ThemeId
import fleet.util.logging.KLoggers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun interface ThemeLoader {
  operator fun invoke(): ByteArray

  companion object
}

class FleetTheme(val id: ThemeId, val themeLoader: ThemeLoader, val parentThemeId: ThemeId? = null)

class DefaultTheme(val dark: FleetTheme, val light: FleetTheme)

enum class ThemeMode { Dark, Light }

class DynamicThemeParams(
  featureFlag: Boolean,
  enabled: Boolean,
  private val accentColor: String,
  val mode: ThemeMode,
  colorizeBackgrounds: Boolean,
) {
  fun editedFileName(): String = "Dynamic $mode ${accentColor.removePrefix("#")}"

  internal fun applyTo(values: JsonObject) =
    JsonObject(values + mapOf("kind" to JsonPrimitive(mode.name.lowercase()), "accent" to JsonPrimitive(accentColor)))
}

val THEME_DEFAULT_DARK: FleetTheme = FleetTheme(ThemeId("dark"), ThemeLoader {
  """{"name": "Dark", "kind": "dark", "background": "#1E1F22", "foreground": "#DFE1E5", "accent": "#3574F0"}""".encodeToByteArray()
})

val THEME_DEFAULT_LIGHT: FleetTheme = FleetTheme(ThemeId("light"), ThemeLoader {
  """{"name": "Light", "kind": "light", "background": "#FFFFFF", "foreground": "#000000", "accent": "#3574F0"}""".encodeToByteArray()
})

val BUNDLED_THEMES: List<FleetTheme> = listOf(THEME_DEFAULT_DARK, THEME_DEFAULT_LIGHT)

val dynamicThemesFeatureFlag: SettingsKey<Boolean> = SettingsKey("dynamicThemes.featureFlag", false)
val dynamicThemesEnabled: SettingsKey<Boolean> = SettingsKey("dynamicThemes.enabled", false)
val dynamicThemesAccentColor: SettingsKey<String> = SettingsKey("dynamicThemes.accentColor", "#3574F0")
val dynamicThemesMode: SettingsKey<ThemeMode> = SettingsKey("dynamicThemes.mode", ThemeMode.Dark)
val dynamicThemesColorizeBackgrounds: SettingsKey<Boolean> = SettingsKey("dynamicThemes.colorizeBackgrounds", false)

private val logger = KLoggers.logger(FleetTheme::class)

private val prettyJson = Json { prettyPrint = true }

private fun FleetTheme.json() = Json.parseToJsonElement(themeLoader().decodeToString()).jsonObject

fun FleetTheme.loadFleetTheme(defaultTheme: DefaultTheme, dynamicThemeParams: DynamicThemeParams? = null): Theme? =
  loadFleetTheme(themeLoader().decodeToString(), false, id.id, defaultTheme, dynamicThemeParams)

// Keys missing in the content come from the default theme of its kind; a non-strict load gives null for bad content.
fun loadFleetTheme(
  content: String,
  strict: Boolean,
  sourceName: String,
  defaultTheme: DefaultTheme,
  dynamicThemeParams: DynamicThemeParams? = null,
): Theme? =
  try {
    val values = Json.parseToJsonElement(content).jsonObject.let { dynamicThemeParams?.applyTo(it) ?: it }
    val base = if (ThemeMap(values)[ThemeKeys.themeKind] == ThemeKind.Light) defaultTheme.light else defaultTheme.dark
    Theme(ThemeMap(JsonObject(base.json() + values)))
  }
  catch (e: IllegalArgumentException) {
    if (strict) throw IllegalArgumentException("Cannot parse theme $sourceName", e)
    logger.warn(e) { "Cannot parse theme $sourceName" }
    null
  }

fun FleetTheme?.canBeParsed(): Boolean = this != null && runCatching { json() }.isSuccess

fun FleetTheme.createEditableThemeContent(suffix: String = ""): String = createEditableThemeContent(this, suffix, null, null)

fun createEditableThemeContent(theme: FleetTheme, suffix: String, name: String?, dynamicThemeParams: DynamicThemeParams?): String {
  val values = theme.json().let { dynamicThemeParams?.applyTo(it) ?: it }
  val themeName = name ?: values["name"]?.jsonPrimitive?.content ?: theme.id.id
  return prettyJson.encodeToString(JsonObject(values + ("name" to JsonPrimitive(themeName + suffix))))
}

fun removeNumericSuffixFromThemeName(name: String): String = name.replace(Regex("""\s\(\d+\)$"""), "")
