/*
 * Builds, within a given database change, an error notification whose text appends the IOError's
 * message to a fixed prefix about theme file creation.
 */
package fleet.frontend.theme

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.IOError
import fleet.api.message
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.createErrorNotification

internal class WriteUniqueThemeErrorNotification(private val error: IOError) : (ChangeScope) -> NotificationEntity {
  override fun invoke(change: ChangeScope): NotificationEntity {
    return change.createErrorNotification("Couldn't create a theme file: ${error.message()}")
  }
}
