/*
 * Declares notification categories and notifications as kernel entities, with helpers that create
 * them. Notifications are created inside a caller's change, and categories inside a plugin
 * contribution. A category is stored whole as a transient value, and a notification carries only
 * its message.
 */
package fleet.frontend.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.plugins.ContributionScope
import kotlinx.serialization.builtins.serializer

@JvmInline
value class NotificationCategoryId(val id: String)

class NotificationCategory(id: NotificationCategoryId, title: String, description: String?, icon: String?)

data class NotificationCategoryEntity(override val eid: EID) : Entity {
  companion object : EntityType<NotificationCategoryEntity>(NotificationCategoryEntity::class, ::NotificationCategoryEntity) {
    val CategoryAttr = requiredTransient<NotificationCategory>("category")
  }
}

data class NotificationEntity(override val eid: EID) : Entity {
  val message: String by MessageAttr

  companion object : EntityType<NotificationEntity>(NotificationEntity::class, ::NotificationEntity) {
    val MessageAttr = requiredValue("message", String.serializer())
  }
}

/**
 * This creates the entity in the caller's ChangeScope, so it appears when that change commits;
 * only the message is stored.
 */
fun ChangeScope.createErrorNotification(message: String): NotificationEntity =
  new(NotificationEntity) { it[NotificationEntity.MessageAttr] = message }

/**
 * Each call adds a new entity, so registering the same category twice gives two entities.
 */
fun ContributionScope.notificationCategory(category: NotificationCategory) {
  new(NotificationCategoryEntity) { it[NotificationCategoryEntity.CategoryAttr] = category }
}
