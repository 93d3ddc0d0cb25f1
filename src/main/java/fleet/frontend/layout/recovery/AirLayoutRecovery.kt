/*
 * Groups the layout-recovery logger with two local-storage keys that share one name and differ
 * only in their second argument, "1" versus "2".
 */
package fleet.frontend.layout.recovery

import fleet.dock.api.LocalStorageKey
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object AirLayoutRecovery {
    internal val logger: KLogger = KLoggers.logger(AirLayoutRecovery::class)
    internal val localStorageKey45 = LocalStorageKey("air-layout-recovery", "2")
    internal val localStorageKey = LocalStorageKey("air-layout-recovery", "1")
}
