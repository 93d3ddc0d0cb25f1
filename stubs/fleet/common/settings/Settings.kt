// Stand-in for fleet.common.settings: settings values kept in the entity store, per location.
package fleet.common.settings

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entities
import fleet.api.workspace.document.MediaType
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.kernel.change
import kotlinx.serialization.Serializable
import kotlin.io.path.Path

enum class SettingsFileLocation { Local }

@Serializable
sealed class SettingsLocation

class SettingsKey<T>(val name: String, val defaultValue: T)

data class SettingEntity(override val eid: EID) : Entity {
  val location: SettingsFileLocation by locationAttr
  val value: Any by valueAttr

  companion object : EntityType<SettingEntity>(SettingEntity::class, ::SettingEntity) {
    val locationAttr = requiredTransient<SettingsFileLocation>("location")
    val nameAttr = requiredTransient<String>("name")
    val valueAttr = requiredTransient<Any>("value")
  }
}

private fun setting(location: SettingsFileLocation, key: SettingsKey<*>): SettingEntity? =
  entities(SettingEntity.nameAttr, key.name).find { it.location == location }

// Values do not vary by media type here.
@Suppress("UNCHECKED_CAST")
fun <T> querySettingsInLocation(settingsFileLocation: SettingsFileLocation, settingsKey: SettingsKey<T>, currentMediaType: MediaType? = null): T =
  setting(settingsFileLocation, settingsKey)?.value as T? ?: settingsKey.defaultValue

suspend fun <T> changeInLocation(key: SettingsKey<T>, location: SettingsFileLocation, value: T) {
  change {
    val existing = setting(location, key)
    if (existing != null) existing[SettingEntity.valueAttr] = value as Any
    else SettingEntity.new {
      it[SettingEntity.locationAttr] = location
      it[SettingEntity.nameAttr] = key.name
      it[SettingEntity.valueAttr] = value as Any
    }
  }
}

suspend fun <T> changeLocal(key: SettingsKey<T>, value: T) {
  changeInLocation(key, SettingsFileLocation.Local, value)
}

fun fleetPreferencesPathRoot(): ProtocolPath {
  val root = System.getProperty("fleet.preferences.root")?.let { Path(it) } ?: Path(System.getProperty("user.home"), ".fleet")
  return ProtocolPath.of(root.toAbsolutePath().toString(), Os.local())
}
