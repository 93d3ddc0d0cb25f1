/*
 * Holds the frontend's application record in the entity database and the helpers that read it.
 * withFrontend creates one FrontendEntity at startup. applicationIfAny finds it only when a
 * database context is bound. application, localHostId, currentWorkspaceIsLocal and
 * isOnLocalMachine throw when it is absent, while localHost and isSupervisor return null or false
 * instead. The file also holds the plugin marker whose scope runs onDispose's watchers, and two
 * settings keys with their defaults.
 */
package fleet.frontend

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.WorkspaceRootEntity
import fleet.common.settings.SettingsKey
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.dock.api.ShipScope
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.deleteWindow
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.waitFor
import fleet.themes.THEME_DEFAULT_DARK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer

object FleetFrontendSettingsKeys {
  /**
   * withFrontend seeds the selected theme state from this key's default value.
   */
  val theme: SettingsKey<String> = SettingsKey("theme", THEME_DEFAULT_DARK.id.id)
  val useSystemFileDialog: SettingsKey<Boolean> = SettingsKey("useSystemFileDialog", true)
}

/** The running frontend application: its product, its own host and the host of its local services. */
data class FrontendEntity(override val eid: EID) : Entity {
  val productName: String by ProductNameAttr
  val hostId: HostId by HostIdAttr
  val localServicesHostId: HostId by LocalServicesHostIdAttr
  val workspaceIsLocal: Boolean by WorkspaceIsLocalAttr
  val supervisor: Boolean by SupervisorAttr

  companion object : EntityType<FrontendEntity>(FrontendEntity::class, ::FrontendEntity) {
    val ProductNameAttr = requiredValue("productName", String.serializer())
    val HostIdAttr = requiredValue("hostId", HostId.serializer())
    val LocalServicesHostIdAttr = requiredValue("localServicesHostId", HostId.serializer())
    val WorkspaceIsLocalAttr = requiredValue("workspaceIsLocal", Boolean.serializer())
    val SupervisorAttr = requiredValue("supervisor", Boolean.serializer())
  }
}

object FrontendPlugin

fun frontendPluginScope(): PluginScope = findPluginScope(FrontendPlugin)

/**
 * singleOrNull gives null both when no FrontendEntity exists and when more than one does, so a
 * second entity would make every caller see no application.
 */
fun applicationIfAny(): FrontendEntity? = if (DbContext.isBound()) FrontendEntity.all().singleOrNull() else null

val application: FrontendEntity
  get() = applicationIfAny() ?: error("the frontend is not started")

fun currentWorkspaceIsLocal(): Boolean = application.workspaceIsLocal

/**
 * A file counts as local when it lives on the frontend's own host or on the local-services host;
 * any other host is remote.
 */
fun FileAddress.isOnLocalMachine(): Boolean = hostId == application.hostId || hostId == application.localServicesHostId

val localHostId: HostId
  get() = application.localServicesHostId

/**
 * Looks up the frontend's own host, not the local-services host; null without an application or
 * when no filesystem is registered for that id.
 */
fun localHost(): Host? = applicationIfAny()?.let { Filesystem.lookup(it.hostId) }?.let(::Host)

fun isSupervisor(): Boolean = applicationIfAny()?.supervisor == true

/**
 * True when no workspace root entity exists, as after withFrontend gets an empty roots list.
 */
fun isWorkspaceWithoutRoots(): Boolean = WorkspaceRootEntity.all().isEmpty()

suspend fun ShipScope.closeFrontend() {
  WindowEntity.all().forEach { it.deleteWindow() }
}

/**
 * toBoolean on a missing property gives false, so only the text "true", in any case, turns the
 * mode on.
 */
fun isInternalMode(): Boolean = System.getProperty("fleet.internal.mode").toBoolean()

/**
 * Returns as soon as the watcher is launched; the watcher lives in the plugin scope, not the
 * caller's, so it outlives the caller and is cancelled with the plugin.
 */
suspend fun onDispose(entity: Entity, action: (CoroutineScope) -> Unit) {
  frontendPluginScope().launch {
    waitFor { !exists(entity) }
    // action gets the plugin-scope coroutine, once waitFor has seen that the entity no longer
    // exists.
    action(this)
  }
}
