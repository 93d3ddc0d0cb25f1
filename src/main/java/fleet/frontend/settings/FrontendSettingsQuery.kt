/*
 * Reads a settings key's value from the local settings file, optionally for one media type, via a
 * query object and a top-level helper.
 */
package fleet.frontend.settings

import com.jetbrains.rhizomedb.CachedQuery
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Q
import fleet.api.workspace.document.MediaType
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingsInLocation

private data class FrontendSettingsQuery<T>(
  val settingsKey: SettingsKey<T>,
  val mediaType: MediaType? = null,
) : CachedQuery<T> {
  /**
   * Always reads SettingsFileLocation.Local and forwards mediaType unchanged, null included.
   */
  override fun DbContext<Q>.query(): T {
    return querySettingsInLocation(
      settingsFileLocation = SettingsFileLocation.Local,
      settingsKey = settingsKey,
      currentMediaType = mediaType
    )
  }
}

/**
 * Builds the query and runs its body in a new DbContext<Q>.
 */
fun <T> queryFrontendSettings(key: SettingsKey<T>, mediaType: MediaType? = null): T =
  with(FrontendSettingsQuery(key, mediaType)) { DbContext<Q>().query() }
