package fleet.frontend.theme

import com.jetbrains.rhizomedb.entity
import fleet.api.FsEvent
import fleet.api.ProtocolPath
import fleet.api.watch
import fleet.common.topology.Host
import fleet.dock.api.ThemeId
import fleet.kernel.change
import fleet.kernel.waitFor
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

fun loadThemeFromIntellijResources(id: ThemeId): ByteArray =
  requireNotNull(FleetThemeEntity::class.java.getResourceAsStream("/themes/${id.fileName}")) {
    "No theme resource ${id.fileName}"
  }.use { it.readBytes() }

internal suspend fun watchEditableThemesUpdates(host: Host, themesPath: ProtocolPath): Unit = coroutineScope {
  // The folder must exist to be watched, so that themes added later are seen.
  SystemFileSystem.createDirectories(Path(themesPath.joinToString()))
  // One watcher per theme file; it runs while that file is watched.
  val watchers = HashMap<ProtocolPath, Job>()
  fun watchTheme(path: ProtocolPath) {
    if (watchers[path]?.isActive != true) {
      watchers[path] = launch { WatchChangedThemeCoroutine(host, FsEvent.Changed(path)).invoke() }
    }
  }
  host.fs.watch.watch(themesPath).collect { event ->
    when (event) {
      is FsEvent.Changed -> watchTheme(event.path)
      is FsEvent.Deleted -> {
        watchers.remove(event.path)?.cancel()
        // Only file themes go; a bundled theme of the same id stays.
        entity(FleetThemeEntity.idAttr, event.path.toThemeId())?.takeIf { it.editable }?.let {
          change { RemoveThemeChange(it.theme)(this) }
        }
      }
    }
  }
}

/** Waits until the watcher has registered the themes already in the folder (a non-json or reserved file never is). */
internal suspend fun awaitEditableThemes() {
  val themesPath = editableThemesDirPathProtocolPath() ?: return
  val folder = Path(themesPath.joinToString())
  val names = if (SystemFileSystem.exists(folder)) SystemFileSystem.list(folder).map { it.name }.filter { it.endsWith(".json") } else emptyList()
  val ids = names.map { themesPath.child(it).toThemeId() } - SYNC_WITH_OS
  waitFor { ids.all { findTheme(it) != null } }
}
