/*
 * Boots the frontend and drives it from a console. main passes the command-line arguments as
 * workspace roots to withFrontend. That call starts the entity store, builds a coroutine context
 * of services and starts the frontend plugin under it. It then records the FrontendEntity, adds
 * the roots, loads the theme, contributes the workers, opens a window and runs the body. Its
 * finally cancels the plugin and then stops the store. Here the body is runActions, which lets
 * runConsole list the ActionEntity actions and build each one's context with consoleActionContext.
 */
package fleet.frontend

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.registerEntityTypes
import com.jetbrains.rhizomedb.startStore
import com.jetbrains.rhizomedb.stopStore
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.topology.Filesystem
import fleet.common.workspaceRootService
import fleet.dock.api.DockPaths
import fleet.dock.api.InMemoryKeychain
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.ThemeId
import fleet.dock.connectors.Dock
import fleet.dock.connectors.RuntimeInfo
import fleet.frontend.actions.ActionEntity
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.actions.SavableDocument
import fleet.frontend.fsd.FleetFileChooserEntityTypeProvider
import fleet.frontend.fsd.chooser.FleetCustomFileChooserEntity
import fleet.frontend.fsd.chooser.InAppFileChooser
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.openWindow
import fleet.frontend.navigation.ContextDirectory
import fleet.frontend.navigation.ContextFile
import fleet.frontend.navigation.ContextFileType
import fleet.frontend.navigation.NavigationThunkLayoutEntityEntityTypeProvider
import fleet.frontend.navigation.contextDirectory
import fleet.frontend.navigation.fileActions
import fleet.frontend.navigation.focusedView
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.theme.DefaultThemeEntity
import fleet.frontend.theme.awaitEditableThemes
import fleet.frontend.theme.editableThemes
import fleet.frontend.theme.loadStartupNoriaTheme
import fleet.frontend.theme.registerDefaultTheme
import fleet.frontend.theme.themeState
import fleet.frontend.theme.themeWorkers
import fleet.frontend.workspace.recentWorkspaceWorker
import fleet.kernel.change
import fleet.kernel.plugins.contribute
import fleet.kernel.plugins.startPlugin
import fleet.kernel.plugins.worker
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.net.HttpClientApi
import java.util.Properties
import kotlin.io.path.Path
import kotlin.io.path.absolute
import kotlin.io.path.isDirectory
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import noria.model.ActionContext
import noria.model.FocusDataKey
import noria.windowManagement.api.Window
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.runConsole

/**
 * Loaded when this file's members are first used, from the build.properties resource beside
 * FrontendEntity's class; the !! throws when the resource is missing.
 */
private val buildProperties = Properties().apply { FrontendEntity::class.java.getResourceAsStream("build.properties")!!.use(::load) }

private val appHostId = HostId("local")

/**
 * Resolves the path against the working directory and removes "." and ".." segments before
 * wrapping it for the local OS on the app host; run in /home/u, "a/../b" gives /home/u/b.
 */
private fun localAddress(path: String): FileAddress = FileAddress(appHostId, ProtocolPath.of(Path(path).absolute().normalize().toString(), Os.local()))

/**
 * Starts the frontend on the stand-ins with [roots] as the workspace's roots (none: a workspace without roots), opens the
 * main window and runs [body] with it. The product name comes from the system property `fleet.frontend.productName`.
 */
suspend fun <T> withFrontend(roots: List<String>, windowManager: WindowManager, body: suspend CoroutineScope.(WindowEntity) -> T): T {
  // Read before anything starts, so a missing property fails before the store is running.
  val productName = System.getProperty("fleet.frontend.productName") ?: error("set the system property fleet.frontend.productName")
  startStore()
  registerEntityTypes(FleetFileChooserEntityTypeProvider.getEntityTypes() + NavigationThunkLayoutEntityEntityTypeProvider.getEntityTypes())
  // Every build property becomes one entry of the descriptor's map, name to value.
  val shipDescriptor = ShipDescriptor(buildProperties.stringPropertyNames().associateWith { buildProperties.getProperty(it) })
  // Each service joins the coroutine context with +, so the code below and the workers started in
  // it can fetch them from there, as LocalStorage.fromContext and themeState do; the selected
  // theme starts as the theme setting's default.
  val context = windowManager + InMemoryKeychain() + LocalStorage.Scopes() + ShipScope() + RecentShips() + HttpClientApi() + RuntimeInfo() +
                SelectedThemeState(ThemeId(FleetFrontendSettingsKeys.theme.defaultValue)) +
                DockPaths() +
                Dock(ShipType("workspace"), ShipType("supervisor"), shipDescriptor)
  return withContext(context) {
    // A SupervisorJob child of this coroutine's job: a failing plugin coroutine doesn't cancel its
    // siblings or withFrontend, yet the whole plugin is cancelled when withFrontend's job is.
    val pluginJob = SupervisorJob(coroutineContext.job)
    startPlugin(FrontendPlugin, CoroutineScope(coroutineContext + pluginJob))
    try {
      // Gets the same two host ids that the FrontendEntity below records.
      Filesystem.startLocal(appHostId, HostId("local-services"))
      change {
        new(FrontendEntity) {
          it[FrontendEntity.ProductNameAttr] = productName
          it[FrontendEntity.HostIdAttr] = appHostId
          it[FrontendEntity.LocalServicesHostIdAttr] = HostId("local-services")
          it[FrontendEntity.WorkspaceIsLocalAttr] = true
          // Only "true", in any case, makes the frontend a supervisor; a missing property gives
          // false.
          it[FrontendEntity.SupervisorAttr] = System.getProperty("fleet.frontend.supervisor").toBoolean()
        }
      }
      // Each root becomes an absolute local address; the !! throws when no workspace root service
      // is available.
      roots.forEach { workspaceRootService()!!.addWorkspaceRoot(localAddress(it)) }
      registerDefaultTheme()
      // Runs after registerDefaultTheme, since single() throws unless exactly one
      // DefaultThemeEntity exists.
      loadStartupNoriaTheme(LocalStorage.fromContext().global, coroutineContext.themeState, DefaultThemeEntity.single().defaultTheme)
      contribute(frontendPluginScope()) {
        fileActions()
        themeWorkers()
        editableThemes()
        recentWorkspaceWorker()
        new(FleetCustomFileChooserEntity) { it[FleetCustomFileChooserEntity.chooserAttr] = InAppFileChooser }
        // Unconfined: a notification is printed within the change that creates it, before a dialog asks again.
        worker("notifications") {
          withContext(Dispatchers.Unconfined) {
            // shown holds the set printed last time, so each emission, which carries every
            // notification, prints only those that are new since the previous one.
            var shown = emptySet<NotificationEntity>()
            asValuesFlow(query { NotificationEntity.all() }).collect { all ->
              (all - shown).forEach { windowManager.println("[notification] ${it.message}") }
              shown = all
            }
          }
        }
      }
      // The window opens and body runs only after the editable themes are ready.
      awaitEditableThemes()
      body(openWindow())
    }
    finally {
      // Runs even when body throws: every plugin coroutine is cancelled and awaited before the
      // store they use is stopped.
      pluginJob.cancelAndJoin()
      stopStore()
    }
  }
}

/** The data the console can give an action: the window, its focused document, and the files named on the line. */
fun consoleActionContext(window: Window, paths: List<String>): ActionContext {
  // null when no window entity has this id; then neither a window nor a focused document enters
  // the context.
  val windowEntity = entity(WindowEntity.idAttr, window.windowId)
  // A path that isn't an existing directory, including one that doesn't exist, is typed File.
  val files = paths.map { ContextFile(localAddress(it), if (Path(it).isDirectory()) ContextFileType.Directory else ContextFileType.File) }
  // listOfNotNull drops the absent entries; the files entry is added only when at least one path
  // was given.
  val values = listOfNotNull<Pair<FocusDataKey<*, *>, Any>>(
    windowEntity?.let { FleetDataKeys.window to it },
    windowEntity?.let(::focusedView)?.document?.let { SavableDocument to it },
    files.takeIf { it.isNotEmpty() }?.let { FleetDataKeys.files to it },
  ).toMap()
  // Each value is wrapped in a one-element list holding an ActionContext.Data with both numbers
  // set to 0.
  fun Map<FocusDataKey<*, *>, Any>.context() = ActionContext(mapValues { (_, value) -> fleet.util.bifurcan.List(listOf(ActionContext.Data(value, 0, 0))) })
  val context = values.context()
  // The directory is derived from the first context and the context is then rebuilt with it added;
  // when none is found, the first context is returned as is.
  val directory = contextDirectory(context) ?: return context
  return (values + (ContextDirectory to directory)).context()
}

/** Lists the registered actions and performs those typed on the input until it ends. */
suspend fun WindowManager.runActions() {
  runConsole({ ActionEntity.all().map { it.action } }, ::consoleActionContext)
}

fun main(args: Array<String>) {
  val windowManager = WindowManager()
  runBlocking {
    withFrontend(args.toList(), windowManager) { windowManager.runActions() }
  }
  // Runs once withFrontend has returned, after the input ended and the store stopped.
  exitProcess(0)
}
