/*
 * Keeps themes as kernel entities and picks the theme to show at startup. Contributions create
 * FleetThemeEntity records that hold an id, a lazy FleetTheme loader and an editable flag, and
 * findTheme looks them up by id. At startup the theme is taken from the kernel, then from a JSON
 * file in the editable themes directory, then from content saved in local storage, and finally the
 * default dark theme is used. Background workers watch the theme setting, save the content of
 * non-bundled themes for the next start, and publish the names of available themes. The copy
 * functions write a uniquely named JSON file, register it as editable, switch to it and open it in
 * the given window.
 */
package fleet.frontend.theme

import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.changeInLocation
import fleet.common.settings.changeLocal
import fleet.common.settings.querySettingsInLocation
import fleet.common.topology.Filesystem
import fleet.compose.theme.Theme
import fleet.compose.theme.keys.ThemeKeys
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.ThemeId
import fleet.dock.api.getCurrent
import fleet.dock.connectors.localStorage.getString
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.frontendPluginScope
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.notifications.NotificationCategory
import fleet.frontend.notifications.NotificationCategoryId
import fleet.frontend.notifications.notificationCategory
import fleet.kernel.change
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.contribute
import fleet.kernel.plugins.worker
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.collectMatches
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.withEntities
import fleet.rpc.client.durable
import fleet.themes.BUNDLED_THEMES
import fleet.themes.DefaultTheme
import fleet.themes.DynamicThemeParams
import fleet.themes.FleetTheme
import fleet.themes.THEME_DEFAULT_DARK
import fleet.themes.THEME_DEFAULT_LIGHT
import fleet.themes.ThemeLoader
import fleet.themes.ThemeMode
import fleet.themes.canBeParsed
import fleet.themes.createEditableThemeContent
import fleet.themes.dynamicThemesAccentColor
import fleet.themes.dynamicThemesColorizeBackgrounds
import fleet.themes.dynamicThemesEnabled
import fleet.themes.dynamicThemesFeatureFlag
import fleet.themes.dynamicThemesMode
import fleet.themes.loadFleetTheme
import fleet.themes.removeNumericSuffixFromThemeName
import fleet.util.encodeToByteArrayUtf8
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.io.buffered
import kotlinx.io.readByteArray
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * Marks an edited copy; the parent property strips it to get the id of the theme it was copied
 * from.
 */
const val EDITED_THEME_ID_SUFFIX: String = "-edited"

val CoroutineContext.themeState: SelectedThemeState
  get() = SelectedThemeState.fromContext(this)

@ContributionPoint
fun ContributionScope.registerTheme(id: ThemeId) {
  // Not editable; the loader reads the theme from IntelliJ resources only when it is invoked.
  new(FleetThemeEntity) {
    it[FleetThemeEntity.idAttr] = id
    it[FleetThemeEntity.themeAttr] = FleetTheme(id, ThemeLoader { loadThemeFromIntellijResources(id) })
    it[FleetThemeEntity.editableAttr] = false
  }
}

/**
 * Returns null when no entity is registered for the id.
 */
suspend fun reloadTheme(id: ThemeId, defaultTheme: DefaultTheme, dynamicThemeParams: DynamicThemeParams? = null): Theme? =
  findTheme(id)?.let { theme -> theme.loadFleetTheme(defaultTheme, dynamicThemeParams) }

/**
 * Each source returns as soon as it yields a theme. Any throwable is logged and falls through to
 * the default dark theme.
 */
suspend fun loadStartupNoriaTheme(localStorage: LocalStorage, themeState: SelectedThemeState, defaultTheme: DefaultTheme): Theme? {
  val themeId = getCurrent(themeState)
  try {
    val editableThemesPath = editableThemesDirPathProtocolPath()?.joinToString()
    // Read the theme registered in the kernel.
    findTheme(themeId)?.let { theme -> return theme.loadFleetTheme(defaultTheme) }

    // Read the theme from the editable themes directory if it exists.
    editableThemesPath?.let { Path(it, themeId.fileName) }?.takeIf { path -> SystemFileSystem.exists(path) }?.let { path ->
      val customTheme = FleetTheme(
        themeId,
        ThemeLoader.fromPath(path),
        themeId.parent,
      )
      // The path is the theme id plus ".json" inside the editable directory. An id ending in
      // "-edited" gets the id without that suffix as its parent.
      return customTheme.loadFleetTheme(defaultTheme)
    }

    // Read the theme from the localStorage if exists.
    localStorage.getString(PreservedThemeIdLocalStorageKey)?.let(::ThemeId).let { preservedThemeId ->
      when (preservedThemeId) {
        // Saved content is used only if it was saved for the theme selected now.
        themeId -> {
          when (val preservedThemeContent = localStorage.getString(PreservedThemeContentLocalStorageKey)) {
            // An id stored without content is dropped, so the next start skips this check.
            null -> localStorage.remove(PreservedThemeIdLocalStorageKey)
            else -> return loadFleetTheme(preservedThemeContent, false, "preserved theme", defaultTheme)
          }
        }
        else -> {
          // The saved entry belongs to another theme, or no id was stored, so both keys are
          // cleared.
          localStorage.remove(PreservedThemeIdLocalStorageKey)
          localStorage.remove(PreservedThemeContentLocalStorageKey)
        }
      }
    }
  }
  catch (t: Throwable) {
    logger.warn(t) { "Failed to load startup noria theme with id=$themeId" }
  }
  // The state is set to the dark default so the selection matches the theme returned below.
  themeState.setTheme(defaultTheme.dark.id)
  return defaultTheme.dark.loadFleetTheme(defaultTheme)
}

/**
 * SYNC_WITH_OS is only written to local settings and the theme state is not changed here. Other
 * ids that are not registered are ignored. With saveOnDisk false, only the state in the running
 * session changes.
 */
suspend fun switchToTheme(themeId: ThemeId, saveOnDisk: Boolean = true) {
  when (themeId) {
    SYNC_WITH_OS -> if(saveOnDisk) changeLocal(FleetFrontendSettingsKeys.theme, SYNC_WITH_OS.id)
    else -> {
      if(findTheme(themeId) != null) {
        if(saveOnDisk) changeLocal(FleetFrontendSettingsKeys.theme, themeId.id)
        coroutineContext.themeState.setTheme(themeId)
      }
    }
  }
}

fun ContributionScope.themeWorkers() {
  themeParsingErrorExt()
  worker("watch theme setting") {
    // Each value of the theme setting query is handed to themeSettingCollector.
    asValuesFlow(query(themeSettingQuery)).collect(themeSettingCollector)
  }

  worker("preserve plugin theme content in local storage") {
    val localStorage = LocalStorage.fromContext().global
    val bundledThemeIds = BUNDLED_THEMES.map { it.id }
    // The 500 ms debounce keeps only the last of several quick switches, and collectLatest cancels
    // a save still in progress. Bundled themes are skipped because they are registered from code
    // at every start.
    coroutineContext.themeState.theme.map { it.first }.debounce(500)
      .filter { themeId -> themeId !in bundledThemeIds }
      .collectLatest { themeId ->
        findTheme(themeId)?.themeLoader?.invoke()?.decodeToString()?.let { preservedThemeContent ->
          localStorage.putString(PreservedThemeIdLocalStorageKey, themeId.id)
          // On the next start, loadStartupNoriaTheme reads both keys back and uses them only when
          // the saved id matches the selected theme.
          localStorage.putString(PreservedThemeContentLocalStorageKey, preservedThemeContent)
        }
      }
  }

  worker("update theme settings info") {
    // Exactly one DefaultThemeEntity must exist when this worker runs.
    watchSettingsInfo(DefaultThemeEntity.single().defaultTheme)
  }
}

@ContributionPoint
fun ContributionScope.theme(id: ThemeId, editable: Boolean, provider: () -> FleetTheme) {
  // The provider is called at once, while the entity is created, and not lazily.
  new(FleetThemeEntity) {
    it[FleetThemeEntity.idAttr] = id
    it[FleetThemeEntity.themeAttr] = provider()
    it[FleetThemeEntity.editableAttr] = editable
  }
}

/**
 * Returns null if no entity has this id.
 */
fun findTheme(themeId: ThemeId): FleetTheme? {
  val fleetThemeEntity = entity(FleetThemeEntity.idAttr, themeId)
  return fleetThemeEntity?.theme
}

suspend fun ThemeId.canBeParsed(): Boolean = findTheme(this).canBeParsed()

/**
 * Collecting into a set drops duplicate ids.
 */
fun allThemesIds(): Set<ThemeId> = FleetThemeEntity.all().mapTo(HashSet(), FleetThemeEntity::id)

private suspend fun watchSettingsInfo(defaultTheme: DefaultTheme) {
  // Waits until matches have been quiet for 1000 ms. Each match holds the theme entities and a
  // filesystem entity that may be null. It builds a map from theme id to display name and editable
  // flag.
  collectMatches(matchesFlow(query(WatchSettingsInfoProvider)).debounce(1000)) { (themeEntities, fileSystemEntity) ->
    val themeIds = themeEntities.mapTo(HashSet<ThemeId>()) { it.id }
    // The selected theme is included even if it has no entity.
    val selectedTheme = setOf(coroutineContext.themeState.theme.value.first)

    // Themes without a resolvable name are left out.
    val availableThemes = themeIds.plus(selectedTheme).associateWith { themeId ->
      val fleetTheme = findTheme(themeId)
      // Without a filesystem entity, no theme counts as editable.
      val canBeEdited = fileSystemEntity?.let { fs -> themeId.canBeEdited(fs) } ?: false
      if (fleetTheme.canBeParsed()) {
        // The name comes from the themeName key of the loaded theme. If it is null, the entry is
        // dropped by the filter below.
        val themeName = fleetTheme?.loadFleetTheme(defaultTheme)?.getOrNull(ThemeKeys.themeName)
        themeName to canBeEdited
      }
      else {
        // A theme that cannot be parsed is listed under its raw id.
        themeId.id to canBeEdited
      }
    }.filterValues { (name, _) -> name != null }.mapValues { (_, nameCanEdit) ->
      val (name, isEditable) = nameCanEdit
      // Safe, because the filter above removed null names.
      name!! to isEditable
    }
    change {
      ThemeSettingsChange(availableThemes)(this)
    }
  }
}

/**
 * A pseudo id for following the OS theme. It never has a theme entity, so switchToTheme only
 * records it.
 */
val SYNC_WITH_OS = ThemeId("sync-with-os")

val PreservedThemeContentLocalStorageKey = LocalStorageKey("preservedThemeContent", "0")

private val PreservedThemeIdLocalStorageKey = LocalStorageKey("preservedThemeId", "0")

private val ThemeParsingErrorCategory = NotificationCategory(
  NotificationCategoryId("themeParsingError"),
  "Theme Parsing Error",
  null,
  null,
)

/**
 * For example, ThemeId("ocean") gives "ocean.json".
 */
val ThemeId.fileName: String
  get() = "${this.id}.json"

/**
 * "ocean-edited" gives ThemeId("ocean"), and "ocean" gives null.
 */
val ThemeId.parent: ThemeId?
  get() = if (this.id.endsWith(EDITED_THEME_ID_SUFFIX)) ThemeId(this.id.removeSuffix(EDITED_THEME_ID_SUFFIX)) else null

/**
 * The whole file is read again each time the loader is invoked.
 */
fun ThemeLoader.Companion.fromPath(path: Path): ThemeLoader = ThemeLoader {
  SystemFileSystem.source(path).buffered().use { it.readByteArray() }
}

suspend fun registerDefaultTheme() {
  contribute(frontendPluginScope(), defaultThemeContribution)
}

fun ContributionScope.themeParsingErrorExt(): Unit =
  notificationCategory(ThemeParsingErrorCategory)

suspend fun copyCustomTheme(windowEntity: WindowEntity, filesystem: Filesystem, themeId: ThemeId) {
  // With a null name, the copy is named after the theme id.
  copyTheme(windowEntity, filesystem, themeId, null, null)
}

suspend fun copyDynamicTheme(windowEntity: WindowEntity, filesystem: Filesystem) {
  val dynamicThemeParams = DynamicThemeParams(
    querySettingsInLocation(SettingsFileLocation.Local, dynamicThemesFeatureFlag),
    querySettingsInLocation(SettingsFileLocation.Local, dynamicThemesEnabled),
    querySettingsInLocation(SettingsFileLocation.Local, dynamicThemesAccentColor),
    querySettingsInLocation(SettingsFileLocation.Local, dynamicThemesMode),
    querySettingsInLocation(SettingsFileLocation.Local, dynamicThemesColorizeBackgrounds),
  )
  val name = dynamicThemeParams.editedFileName()
  // The theme copied is the default theme that matches the dynamic theme mode.
  val selectedTheme = when (dynamicThemeParams.mode) {
    ThemeMode.Dark -> THEME_DEFAULT_DARK.id
    ThemeMode.Light -> THEME_DEFAULT_LIGHT.id
  }
  copyTheme(windowEntity, filesystem, selectedTheme, name, dynamicThemeParams)
}

private suspend fun copyTheme(
  windowEntity: WindowEntity,
  filesystem: Filesystem,
  themeId: ThemeId,
  name: String?,
  dynamicThemeParams: DynamicThemeParams?,
) {
  // If the theme or the directory is missing, or writing fails, the function returns without doing
  // anything.
  val originalTheme = findTheme(themeId) ?: return
  val editableThemesDirProtocolPath = editableThemesDirPathProtocolPath() ?: return
  val (newThemeId, newThemePath) =
    writeUniqueTheme(originalTheme, filesystem, editableThemesDirProtocolPath, name, dynamicThemeParams) ?: return
  logger.debug { "Creating editable theme file in ${newThemePath.joinToString()}" }
  val newLoader = ThemeLoader.fromPath(Path(newThemePath.joinToString()))
  val newTheme = FleetTheme(newThemeId, newLoader, originalTheme.id)
  // The copy is registered as editable, with the original id as its parent.
  contribute(frontendPluginScope()) {
    theme(newTheme.id, true) { newTheme }
  }
  switchToTheme(newTheme.id)
  navigate(FileAddress(filesystem.hostId, newThemePath), 0L, ShowOpts(targetWindow = windowEntity))
  // Dynamic themes are turned off in local settings after switching to the copy.
  changeInLocation(dynamicThemesEnabled, SettingsFileLocation.Local, false)
}

private suspend fun writeUniqueTheme(
  theme: FleetTheme,
  filesystem: Filesystem,
  targetDirectory: ProtocolPath,
  name: String?,
  dynamicThemeParams: DynamicThemeParams?,
): CreatedUniqueTheme? = withEntities(filesystem.provider) {
  // Names are tried as the base, then the base with " (1)", then " (2)", and so on. For example,
  // "Ocean", "Ocean (1)", "Ocean (2)".
  val originalName = removeNumericSuffixFromThemeName(name ?: theme.id.id)
  var counter = 0
  var created: CreatedUniqueTheme? = null
  while (true) {
    val suffix = if (counter == 0) "" else " ($counter)"
    val uniqueName = originalName + suffix
    val newThemeId = ThemeId(uniqueName)
    // A name already taken by a registered theme is skipped without writing.
    val existingTheme = findTheme(newThemeId)
    if (existingTheme != null) {
      counter++
      continue
    }
    // The suffix is passed on, so the generated content can carry the same suffix as the file
    // name.
    val themeContent = createEditableThemeContent(theme, suffix, name, dynamicThemeParams).encodeToByteArrayUtf8()
    val path = targetDirectory.resolveChild("$uniqueName.json")
    // The write runs under durable, and its result is an IOError or null on success.
    val error = durable {
      filesystem.writeUniqueThemeError(path, themeContent)
    }
    when (error) {
      // The file name is already taken on disk, try the next one.
      is IOError.FileAlreadyExists -> counter++
      null -> {
        created = CreatedUniqueTheme(newThemeId, path)
        break
      }
      else -> {
        // Any other error is reported as a notification, and the loop stops with created still
        // null.
        change {
          WriteUniqueThemeErrorNotification(error)(this)
        }
        break
      }
    }
  }
  // Returns the new id and path, or null after an error.
  created
}
