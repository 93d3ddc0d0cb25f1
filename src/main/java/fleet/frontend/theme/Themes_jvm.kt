/*
 * Manages user-editable color themes kept as JSON files in a "themes" directory under the
 * preferences root. A worker watches that directory and registers each JSON file as a theme. Edit,
 * delete and install resolve a theme id to a file in the same directory. Two post-install hooks
 * migrate themes for the islands layout: the promotion hook picks a default theme, renames
 * "-edited" themes to "-old" copies, then writes a local-storage marker so later calls return
 * early. Most entry points first resolve the directory path and quietly stop when it is null.
 */
package fleet.frontend.theme

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity

import fleet.api.FileAddress
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.WatchApi
import fleet.api.errorOrNull
import fleet.api.exists
import fleet.api.isDirectoryOrDirectorySymlink
import fleet.api.resolveChild
import fleet.api.watch
import fleet.api.writeFile
import fleet.api.writeFileAndUnwrap
import fleet.common.settings.changeInLocation
import fleet.common.settings.changeLocal
import fleet.common.settings.fleetPreferencesPathRoot
import fleet.common.settings.SettingsFileLocation
import fleet.common.topology.Filesystem
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.ThemeKind
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.ThemeId
import fleet.dock.connectors.localStorage.getString
import fleet.dock.connectors.localStorage.putString
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.frontendPluginScope
import fleet.frontend.actions.actions
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.withEntities
import fleet.kernel.waitForNotNull
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.contribute
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collect
import fleet.kernel.rete.queryNotNull
import fleet.rpc.client.durable
import fleet.themes.DefaultTheme
import fleet.themes.FleetTheme
import fleet.themes.ThemeLoader
import fleet.themes.THEME_DEFAULT_DARK
import fleet.themes.THEME_DEFAULT_LIGHT
import fleet.themes.createEditableThemeContent
import fleet.themes.dynamicThemesEnabled
import fleet.themes.loadFleetTheme
import fleet.util.encodeToByteArrayUtf8

import kotlinx.io.files.Path

private const val EDITABLE_THEMES_RELATIVE_PATH = "themes"

internal val logger by lazy { LoggerProvider() }

/**
 * Returns null when the preferences root cannot be resolved; each caller in this file treats that
 * as nothing to do.
 */
suspend fun editableThemesDirPathProtocolPath(): ProtocolPath? {
  return fleetPreferencesPathRoot()?.resolveChild(EDITABLE_THEMES_RELATIVE_PATH)
}

/**
 * Starts a background worker that keeps watching the themes directory, and contributes the
 * editable-theme actions.
 */
fun ContributionScope.editableThemes() {
  worker("watch color themes") {
    watchEditableThemes()
  }
  actions {
    EditableThemeActions(this)
  }
}

/**
 * A theme that has a parent id maps to its own file name in the themes directory without any
 * existence check. Any other theme needs the themes directory to exist. Unknown themes and
 * unresolved paths return without side effects.
 */
suspend fun editCustomTheme(filesystem: Filesystem, windowEntity: WindowEntity, themeId: ThemeId) {
  val theme = findTheme(themeId)
  if (theme == null) {
    return
  }
  withEntities(filesystem.provider) {
    val editableThemesDirProtocolPath = editableThemesDirPathProtocolPath()
    val editedThemeId = theme.id
    val themePath = if (theme.parentThemeId != null) {
      editableThemesDirProtocolPath?.resolveChild(theme.id.fileName)
    }
    else if (editableThemesDirProtocolPath != null) {
      // only the themes directory itself is checked for existence here
      editableThemesDirProtocolPath.resolveChild(editedThemeId.fileName).takeIf {
        filesystem.exists(editableThemesDirProtocolPath)
      }
    }
    else {
      null
    }
    if (themePath == null) {
      return@withEntities
    }
    // The theme is switched before its file is opened, and dynamic themes are turned off only in
    // the Local settings location.
    switchToTheme(editedThemeId)
    val file = FileAddress(
      hostId = filesystem.hostId,
      path = themePath
    )
    navigate(file, 0L, ShowOpts(targetWindow = windowEntity))
    changeInLocation(dynamicThemesEnabled, SettingsFileLocation.Local, false)
  }
}

/**
 * Resolves the file with child rather than resolveChild, and hands the actual removal to
 * DeleteCustomThemeCoroutine inside a durable block.
 */
suspend fun deleteCustomTheme(filesystem: Filesystem, themeId: ThemeId) {
    withEntities(filesystem.provider) {
      val editableThemesDirProtocolPath = editableThemesDirPathProtocolPath() ?: return@withEntities
      val themePath = editableThemesDirProtocolPath.child(themeId.fileName)
      durable {
        DeleteCustomThemeCoroutine(filesystem, themePath).invoke()
      }
    }
}

/**
 * A derived theme returns its own path and nothing is written. Otherwise the target id gets an
 * "-edited" suffix, so "dark" becomes "dark-edited". If that file already exists it is only
 * switched to. If not, a theme with the original id as parent is contributed, the generated
 * content is written with OpenMode.Create, and only then is it switched to. The path is returned
 * in both cases.
 */
@Deprecated("Will be removed after releasing dynamic theming")
suspend fun FleetTheme.installEditableTheme(filesystem: Filesystem): ProtocolPath? {
  val editableThemesDirectory = editableThemesDirPathProtocolPath() ?: return null
  if (parentThemeId != null) { return editableThemesDirectory.resolveChild(id.fileName) }
  val editedThemeId = ThemeId("${id.id}-edited")
  val themePath = editableThemesDirectory.resolveChild(editedThemeId.fileName)
  durable {
    if (filesystem.exists(themePath)) {
      logger.debug { "Editable theme ${id} already exists in $themePath" }
      switchToTheme(editedThemeId)
    }
    else {
      logger.debug { "Creating editable theme file in $themePath" }
      val newLoader = ThemeLoader.fromPath(Path(themePath.joinToString()))
      val newTheme = FleetTheme(editedThemeId, newLoader, id)
      frontendPluginScope().contribute {
        InstallThemeContribution(newTheme)(this)
      }
      val content = this@installEditableTheme.createEditableThemeContent()
      filesystem.writeFileAndUnwrap(themePath, content.encodeToByteArrayUtf8(), openMode = OpenMode.Create)
      switchToTheme(newTheme.id)
    }
  }
  return themePath
}

/**
 * Strips only a trailing ".json" from the last path segment: "nord.json" gives "nord", but
 * "nord.txt" stays "nord.txt".
 */
fun ProtocolPath.toThemeId() = ThemeId(name.removeSuffix(".json"))

/**
 * True only when the theme is registered and a file named after its id exists in the themes
 * directory on this filesystem's host.
 */
suspend fun ThemeId.canBeEdited(filesystem: Filesystem): Boolean {
  val theme = findTheme(this) ?: return false
  val editableThemesDirProtocolPath = editableThemesDirPathProtocolPath() ?: return false
  val editableThemeDirectory = FileAddress(
    hostId = filesystem.hostId,
    path = editableThemesDirProtocolPath
  )
  val themePath = editableThemeDirectory.resolveChild(theme.id.fileName)
  return filesystem.exists(themePath.path)
}

/**
 * Looks the id up once before contributing and again inside the contribution. A theme registered
 * in between is returned instead of being registered a second time.
 */
private suspend fun findOrCreateEditableTheme(path: ProtocolPath): FleetTheme {
  val themeId = path.toThemeId()
  findTheme(themeId)?.let {
    return it
  }

  return frontendPluginScope().contribute {
    findTheme(themeId) ?: run {
      val newTheme = FleetTheme(themeId, ThemeLoader.fromPath(Path(path.joinToString())), themeId.parent)
      theme(themeId, true) { newTheme }
      newTheme
    }
  }
}

/**
 * Only ".json" files are watched, and the reserved SYNC_WITH_OS id is refused. "my-theme.json"
 * becomes theme "my-theme", and its change events are fed to a ThemeWatchCollector bound to that
 * theme.
 */
suspend fun watchEditableTheme(watchApi: WatchApi, protocolPath: ProtocolPath) {
  if (!protocolPath.name.endsWith(".json")) {
    logger.info { "Found non-json file theme ${protocolPath.joinToString()} in themes folder" }
    return
  }
  else if (protocolPath.toThemeId() == SYNC_WITH_OS) {
    logger.warn { "Found a json file called '${SYNC_WITH_OS.id}.json', this theme ID is reserved for synchronizing with OS" }
    return
  }
  else {
    durable {
      val fleetTheme = findOrCreateEditableTheme(protocolPath)
      watchApi.watch(protocolPath).collect(ThemeWatchCollector(this, fleetTheme, protocolPath))
    }
  }
}

/**
 * Each non-null host reported by the query starts its own durable watch of the directory updates.
 */
private suspend fun watchEditableThemes() {
  val themesPath = editableThemesDirPathProtocolPath() ?: return
  queryNotNull { WatchLocalhostProvider() }.collect { host ->
    durable { watchEditableThemesUpdates(host, themesPath) }
  }
}

// Moves every "-edited" theme to a "-old" copy and deletes the original file
suspend fun markCustomizedThemesAsOldPostInstallHook() {
  // Suspends until the localhost provider exists, before the themes path is even resolved.
  val localhost = waitForNotNull { MarkLocalhostProvider() }
  val themesPath = editableThemesDirPathProtocolPath() ?: return
  val filesystem = localhost.fs
  withEntities(filesystem.provider) {
    if (!filesystem.exists(themesPath)) {
      logger.info { "Editable themes dir does not exists, nothing to deprecate" }
      return@withEntities
    }
    // A failed listing counts as an empty directory. Subdirectories and non-JSON files are
    // ignored.
    val themeFiles = filesystem.listDirectory(themesPath, false)
      .getOrNull().orEmpty()
      .filterNot {
        it.isDirectoryOrDirectorySymlink()
      }
      .filter { it.name.endsWith(".json") }
    themeFiles.forEach { file ->
      val path = themesPath.child(file.name)
      val themeId = path.toThemeId()
      // For example "dark-edited" gets a new file "dark-edited-old", and the title suffix " (Old)"
      // is passed to the content generator.
      if (themeId.id.endsWith("-edited")) {
        // The new content is generated from the loaded theme rather than copied from the file, so
        // unloaded themes are left untouched.
        val theme = findTheme(themeId)
        if (theme == null) {
          logger.warn { "Theme $themeId is not loaded, skipping" }
          return@forEach
        }
        val newContent = theme.createEditableThemeContent(" (Old)")
        val newId = themeId.copy("${themeId.id}-old")
        val newPath = themesPath.resolveChild(newId.fileName)
        // An existing "-old" file is never overwritten, and in that case the original is kept.
        if (filesystem.exists(newPath)) {
          logger.warn { "File $newPath already exists, skipping" }
          return@forEach
        }
        // The original file is deleted only when the write reports no error. On failure the error
        // branch returns before the delete step.
        filesystem.writeFile(newPath, newContent.encodeToByteArray(), openMode = OpenMode.New)
          .errorOrNull()
          ?.also {
            logger.error { "Failed to mark theme $themeId as old: $it" }
            return@forEach
          }
          .also {
            filesystem.delete(path, recursively = false)
          }
      }
    }
  }
}

/**
 * Does nothing when no theme entity has this id.
 */
fun ChangeScope.removeTheme(id: ThemeId) {
  delete(entity(FleetThemeEntity.idAttr, id) ?: return)
}

/**
 * Skipped entirely once the marker is set. Otherwise the current theme's kind decides whether the
 * built-in light or dark default becomes the theme. For example, a current custom theme of Light
 * kind is replaced by the default light id.
 */
suspend fun promoteIslandsLayoutPostInstallHook() {
  val localStorage = LocalStorage.fromContext().global
  if (localStorage.getString(IslandsLayoutPromotionPerformedLocalStorageKey) != null) {
    "Islands Layout Promotion was already performed".also {
      logger.info { it }
    }
    return
  }
  val currentThemeId = ThemeId(queryFrontendSettings(FleetFrontendSettingsKeys.theme))
  val defaultTheme = DefaultTheme(THEME_DEFAULT_DARK, THEME_DEFAULT_LIGHT)
  // If the current theme cannot be found or loaded, the theme content preserved in local storage
  // is parsed instead. It may also be absent, leaving null.
  val currentTheme = findTheme(currentThemeId)?.loadFleetTheme(defaultTheme) ?: run {
    "Current theme $currentThemeId could not be loaded, considering the preserved theme content".also {
      logger.info { it }
    }
    val preservedThemeContent = localStorage.getString(PreservedThemeContentLocalStorageKey)
    preservedThemeContent?.let { content ->
      loadFleetTheme(content, false, "preserved theme", defaultTheme)
    }
  }
  val targetDefaultTheme = currentTheme?.let {
    // A theme without a themeKind key is treated as Dark.
    val themeKind = it.map[ThemeKeys.themeKind] ?: ThemeKind.Dark
    when(themeKind) {
      ThemeKind.Light -> defaultTheme.light.id
      ThemeKind.Dark -> defaultTheme.dark.id
    }
  } ?: (FleetFrontendSettingsKeys.theme.defaultValue).also {
    "Couldn't realise the theme kind, use $it as the default".also {
      logger.info { it }
    }
  }.let { ThemeId(it) }
  // The setting changes only when the current id differs from the chosen default.
  if (currentThemeId != targetDefaultTheme) {
    "Theme was changed from $currentThemeId to $targetDefaultTheme to respect new islands layout".also {
      logger.info { it }
    }
    changeLocal(FleetFrontendSettingsKeys.theme, targetDefaultTheme.id)
  } else {
    "Theme wasn't changed to respect new islands layout because it's already a default theme".also {
      logger.info { it }
    }
  }
  // The "-old" migration runs whether or not the theme setting was changed.
  markCustomizedThemesAsOldPostInstallHook()
  // The marker is written last, so if any earlier step throws, the whole promotion runs again on
  // the next call. Any stored value, not just "true", counts as done by the check at the top.
  localStorage.putString(IslandsLayoutPromotionPerformedLocalStorageKey, "true")
}

/**
 * Local-storage key whose presence marks the promotion as done.
 */
private val IslandsLayoutPromotionPerformedLocalStorageKey = LocalStorageKey("newLayoutPromotion", "0")
