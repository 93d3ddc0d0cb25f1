/*
 * Returns all Fleet theme entities paired with the local host's filesystem, which is null when
 * localHost() returns null.
 */
package fleet.frontend.theme

import fleet.common.topology.Filesystem
import fleet.frontend.localHost

internal object WatchSettingsInfoProvider : () -> Pair<Set<FleetThemeEntity>, Filesystem?> {
  override fun invoke(): Pair<Set<FleetThemeEntity>, Filesystem?> {
    return FleetThemeEntity.all() to (localHost()?.fs)
  }
}
