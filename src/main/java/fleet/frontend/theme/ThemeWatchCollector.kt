/*
 * Collects filesystem events for one custom theme's file. On a Changed event it logs at debug
 * level, and if that theme is currently selected it sets the same id again. All other event kinds
 * are ignored.
 */
package fleet.frontend.theme

import fleet.api.FsEvent
import fleet.api.ProtocolPath
import fleet.themes.FleetTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeWatchCollector(
  private val durable: CoroutineScope,
  private val fleetTheme: FleetTheme,
  private val protocolPath: ProtocolPath,
) : FlowCollector<FsEvent> {
  override suspend fun emit(value: FsEvent) {
    when (value) {
      is FsEvent.Changed -> {
        // The check keeps the message string from being built when debug logging is off.
        if (logger.isDebugEnabled) {
          logger.debug("Custom Theme ${fleetTheme.id}  has been modified: ${protocolPath.joinToString()}")
        }
        // Theme state comes from the durable scope's context, not from the caller's context.
        val themeState = durable.coroutineContext.themeState
        if(themeState.theme.value.first == fleetTheme.id) {
          // Setting the already selected id again is the refresh step; a different selected theme
          // is left alone.
          themeState.setTheme(themeState.theme.value.first)
        }
      }
      else -> {}
    }
  }
}
