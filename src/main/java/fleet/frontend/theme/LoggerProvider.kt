/*
 * Supplies a logger for the FleetThemeEntity class, requested from KLoggers on each call.
 */
package fleet.frontend.theme

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object LoggerProvider : () -> KLogger {
  override fun invoke(): KLogger {
    return KLoggers.logger(entity = FleetThemeEntity::class)
  }
}
