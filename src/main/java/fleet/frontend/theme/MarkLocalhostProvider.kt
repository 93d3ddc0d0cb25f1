/*
 * Supplies the local host on each call; the result may be null.
 */
package fleet.frontend.theme

import fleet.common.topology.Host
import fleet.frontend.localHost

internal object MarkLocalhostProvider : () -> Host? {
  override fun invoke(): Host? {
    return localHost()
  }
}
