/*
 * Declares a hook that first checks whether it accepts a file address, then customizes it.
 */
package fleet.frontend.navigation

import fleet.api.FileAddress
import fleet.frontend.layout.WindowEntity

interface OpenWorkspaceCustomizer {
  fun accept(addr: FileAddress): Boolean
  suspend fun customize(addr: FileAddress, window: WindowEntity): FileAddress?
}
