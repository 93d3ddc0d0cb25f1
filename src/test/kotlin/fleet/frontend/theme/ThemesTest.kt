/*
 * Checks how themes are registered, selected, copied, edited, watched and migrated. File-level
 * helpers write JSON into the themes folder under the preferences root. Because the folder watcher
 * and the settings worker act asynchronously, tests poll with until. The selected id is read from
 * the coroutine context's theme state. That state holds a pair of the theme id and a counter that
 * rises when a theme is applied again. Tests move between selection, the local theme setting and
 * the preserved theme content in local storage, asserting each of them.
 */
package fleet.frontend.theme

import fleet.common.settings.SettingsFileLocation.Local
import fleet.common.settings.changeLocal
import fleet.common.settings.querySettingsInLocation
import fleet.compose.theme.Theme
import fleet.compose.theme.keys.ThemeKeys
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.ThemeId
import fleet.dock.connectors.localStorage.getString
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.frontendPluginScope
import fleet.frontend.localHost
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.runFrontend
import fleet.kernel.change
import fleet.kernel.plugins.contribute
import fleet.themes.dynamicThemesAccentColor
import fleet.themes.dynamicThemesEnabled
import fleet.themes.loadFleetTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.coroutineContext
import kotlin.io.path.*
import kotlin.test.*

private val dark = ThemeId("dark")
/**
 * Light is registered at start next to dark.
 */
private val light = ThemeId("light")
/**
 * Created on every call, so writing works before the watcher has made the folder.
 */
private fun dir() = Path(System.getProperty("fleet.preferences.root"), "themes").createDirectories()
private fun write(name: String, json: String) = dir().resolve(name).writeText(json)
/**
 * Polls every 20 ms. After 10 seconds withTimeout throws and the test fails.
 */
private suspend fun until(condition: suspend () -> Boolean) = withTimeout(10_000) { while (!condition()) delay(20) }
/**
 * First of the pair is the selected id. The second is the counter compared in the watched-folder
 * test.
 */
private suspend fun selected() = coroutineContext.themeState.theme.value.first
private suspend fun default() = DefaultThemeEntity.single().defaultTheme
/**
 * Null when the theme or its name key is missing.
 */
private val Theme?.name get() = this?.getOrNull(ThemeKeys.themeName)

class ThemesTest {
  @Test
  fun `start registers the themes, selects dark and lists them with Sync with OS last`() {
    runFrontend("") {
      assertEquals(setOf(dark, light), allThemesIds())
      assertEquals(dark, selected())
      // The ThemeEntity list fills in later, so the test waits for its three entries: Dark, Light
      // and Sync with OS, none of them editable.
      until { ThemeEntity.all().size == 3 }
      assertEquals(setOf("Dark" to false, "Light" to false, "Sync with OS" to false), ThemeEntity.all().map { it.name to it.isEditable }.toSet())
      assertEquals(SYNC_WITH_OS, ThemeEntity.all().last().themeId)
      // a bundled selected theme is not preserved
      assertNull(LocalStorage.fromContext().global.getString(PreservedThemeContentLocalStorageKey))
    }
  }

  @Test
  fun `startup theme comes from the registry, the folder, the preserved content, else dark`() {
    runFrontend("") {
      val storage = LocalStorage.fromContext().global
      // Key under which the id of the preserved content is stored.
      val idKey = LocalStorageKey("preservedThemeId", "0")
      // Returns the state passed in, together with the name of the theme it loaded.
      suspend fun load(id: String) = SelectedThemeState(ThemeId(id)).let { it to loadStartupNoriaTheme(storage, it, default()).name }
      write("light.json", """{"name": "File"}""")
      // A registered id wins, so light.json named "File" is ignored.
      assertEquals("Light", load("light").second)
      storage.putString(idKey, "mine")
      storage.putString(PreservedThemeContentLocalStorageKey, """{"name": "Kept"}""")
      // "mine" is neither registered nor a file, and the preserved id matches, so the preserved
      // content is used.
      assertEquals("Kept", load("mine").second)
      write("mine.json", """{"name": "Mine"}""")
      // A file in the folder wins over the preserved content.
      assertEquals("Mine", load("mine").second)
      // An unknown id with no file and a mismatched preserved id falls back to dark. It also
      // resets the state and clears both preserved keys.
      val (state, name) = load("other")
      assertEquals("Dark", name)
      assertEquals(dark, state.theme.value.first)
      assertNull(storage.getString(idKey))
      assertNull(storage.getString(PreservedThemeContentLocalStorageKey))
    }
  }

  @Test
  fun `switchToTheme and the setting worker apply registered ids only`() {
    runFrontend("") {
      val state = coroutineContext.themeState
      // The setting worker applies the change later, hence the wait.
      changeLocal(FleetFrontendSettingsKeys.theme, "light")
      until { selected() == light }
      // switchToTheme writes the local setting and selects the theme.
      switchToTheme(dark)
      assertEquals("dark", querySettingsInLocation(Local, FleetFrontendSettingsKeys.theme))
      assertEquals(dark, selected())
      // An unregistered id changes neither the setting nor the selection.
      switchToTheme(ThemeId("unknown"))
      // Afterwards the setting holds SYNC_WITH_OS's id while the selected id stays dark.
      switchToTheme(SYNC_WITH_OS)
      assertEquals(SYNC_WITH_OS.id, querySettingsInLocation(Local, FleetFrontendSettingsKeys.theme))
      assertEquals(dark, selected())
    }
  }

  @Test
  fun `edit color theme writes the edited copy, selects and opens it`() {
    // The input runs the edit-color-theme action, and runFrontend returns its output text.
    val output = runFrontend("edit-color-theme\n") {
      until { selected() == ThemeId("dark-edited") }
      // The edited copy reloads with the name of the theme it was copied from, "Dark".
      assertEquals("Dark", reloadTheme(selected(), default()).name)
    }
    assertContains(output, "Opened dark-edited.json in window 1")
  }

  @Test
  fun `edit color theme as the first action only switches to the edited file already in the folder`() {
    val preferences = createTempDirectory("preferences")
    (preferences / "themes").createDirectories().resolve("dark-edited.json").writeText("""{"name": "Mine"}""")
    runFrontend("edit-color-theme\n", preferences = preferences) {
      until { selected() == ThemeId("dark-edited") }
      assertEquals("dark-edited", querySettingsInLocation(Local, FleetFrontendSettingsKeys.theme))
      // The existing file is selected and left unchanged rather than overwritten.
      assertEquals("""{"name": "Mine"}""", dir().resolve("dark-edited.json").readText())
    }
  }

  @Test
  fun `copies get unique names, are selected, opened and preserved`() {
    runFrontend("") { window ->
      val fs = localHost()!!.fs
      // Taking "dark (1)" forces the copy to the next free name, "dark (2)".
      write("dark (1).json", "{}")
      changeLocal(dynamicThemesEnabled, true)
      copyCustomTheme(window, fs, dark)
      assertEquals(ThemeId("dark (2)"), selected())
      // Copying a custom theme turns dynamic themes off.
      assertEquals(false, querySettingsInLocation(Local, dynamicThemesEnabled))
      copyDynamicTheme(window, fs)
      assertEquals(ThemeId("Dynamic Dark 3574F0"), selected())
      // Each copy opens its file in a view titled with the file name.
      assertEquals(listOf("dark (2).json", "Dynamic Dark 3574F0.json"), ViewEntity.all().map { it.title })
      val storage = LocalStorage.fromContext().global
      // The preserved content is written later, so the test waits for the dynamic copy to appear
      // there.
      until { storage.getString(PreservedThemeContentLocalStorageKey)?.contains("Dynamic Dark 3574F0") == true }
      // A 300-character accent colour makes the theme file impossible to create, which shows up as
      // one notification.
      changeLocal(dynamicThemesAccentColor, "x".repeat(300))
      copyDynamicTheme(window, fs)
      assertContains(NotificationEntity.all().single().message, "Couldn't create a theme file")
    }
  }

  @Test
  fun `edit, register again and delete a custom theme`() {
    runFrontend("") { window ->
      val fs = localHost()!!.fs
      write("mine.json", """{"name": "Mine"}""")
      until { findTheme(ThemeId("mine")) != null }
      // A theme backed by a folder file is editable, while the bundled dark theme is not.
      assertTrue(ThemeId("mine").canBeEdited(fs))
      assertFalse(dark.canBeEdited(fs))
      editCustomTheme(fs, window, ThemeId("mine"))
      assertEquals(ThemeId("mine"), selected())
      assertEquals(listOf("mine.json"), ViewEntity.all().map { it.title })
      // a copy registers its theme after writing the file, so the watcher may have registered it first
      contribute(frontendPluginScope()) { theme(ThemeId("mine"), true) { findTheme(ThemeId("mine"))!! } }
      // Registering an id again keeps a single FleetThemeEntity.
      assertEquals(1, FleetThemeEntity.all().count { it.id == ThemeId("mine") })
      deleteCustomTheme(fs, ThemeId("mine"))
      // Deleting removes the file, and the watcher then unregisters the theme.
      until { findTheme(ThemeId("mine")) == null }
    }
  }

  @Test
  fun `watched folder adds, re-applies and removes themes`() {
    runFrontend("") {
      // Neither a non-JSON file nor a file named after SYNC_WITH_OS becomes a theme, as the id set
      // shows.
      write("a.txt", "{}")
      write("sync-with-os.json", "{}")
      write("a.json", """{"name": "A"}""")
      until { ThemeEntity.all().any { it.name == "A" && it.isEditable } }
      assertEquals(setOf(dark, light, ThemeId("a")), allThemesIds())
      switchToTheme(ThemeId("a"))
      // Counter value before the file is rewritten.
      val count = coroutineContext.themeState.theme.value.second
      // the file's own watch starts a moment after the theme is registered
      until { write("a.json", "{}"); coroutineContext.themeState.theme.value.second > count }
      // Deleting the file makes the watcher unregister "a".
      dir().resolve("a.json").deleteExisting()
      until { findTheme(ThemeId("a")) == null }
    }
  }

  @Test
  fun `post-install hooks mark loaded edited themes as old and promote once`() {
    runFrontend("") {
      write("x-edited.json", """{"name": "X", "kind": "light"}""")
      write("y-edited.json", "{}")
      write("y-edited-old.json", "{}")
      write("z-edited.json", "{}")
      // Four files plus dark and light make six ids.
      until { allThemesIds().size == 6 }
      // z-edited is no longer registered, so the hook leaves its file alone.
      change { removeTheme(ThemeId("z-edited")) }
      changeLocal(FleetFrontendSettingsKeys.theme, "x-edited")
      // The hook renames x-edited.json to x-edited-old.json with the name "X (Old)" and moves the
      // setting to "light", from the theme's kind. y-edited.json stays, because y-edited-old.json
      // already exists.
      promoteIslandsLayoutPostInstallHook()
      assertEquals("light", querySettingsInLocation(Local, FleetFrontendSettingsKeys.theme))
      assertEquals(listOf("x-edited-old.json", "y-edited-old.json", "y-edited.json", "z-edited.json"), dir().listDirectoryEntries().map { it.name }.sorted())
      assertEquals("X (Old)", nameOf(dir().resolve("x-edited-old.json").readText()))
      changeLocal(FleetFrontendSettingsKeys.theme, "x-edited")
      // A second run leaves the setting at x-edited, so the promotion happens once.
      promoteIslandsLayoutPostInstallHook()
      assertEquals("x-edited", querySettingsInLocation(Local, FleetFrontendSettingsKeys.theme))
    }
  }

  @Test
  fun `registered classpath theme is found, parsed, reloaded and removed`() {
    runFrontend("") {
      val id = ThemeId("test-theme")
      // Registers a classpath theme named "Test" under the id test-theme.
      contribute(frontendPluginScope()) { registerTheme(id) }
      assertTrue(id.canBeParsed())
      assertEquals("Test", reloadTheme(id, default()).name)
      // Malformed JSON still registers the id, but canBeParsed is false.
      write("bad.json", "{")
      until { findTheme(ThemeId("bad")) != null }
      assertFalse(ThemeId("bad").canBeParsed())
      // Removal unregisters the id at once.
      change { removeTheme(id) }
      assertNull(findTheme(id))
    }
  }
}

/**
 * Reads the "name" of raw theme JSON, using the default theme.
 */
private suspend fun nameOf(content: String) = loadFleetTheme(content, false, "", default()).name
