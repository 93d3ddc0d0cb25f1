/*
 * Registers plugin actions as entities and controls which of them work in the supervisor. actions
 * wraps each Action in a new one whose builder first runs the original builder. When
 * isSupervisor() holds and allowSupervisor was not called on that builder, the wrapper then adds a
 * requirement on the private NotInSupervisor key. The ActionRegistrar form sends each registered
 * action through the same wrapping.
 */
package fleet.frontend.actions

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.isSupervisor
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.ContextFile
import fleet.kernel.plugins.ContributionScope
import java.util.Collections
import java.util.WeakHashMap
import noria.model.Action
import noria.model.ActionBuilder
import noria.model.ActionId
import noria.model.ActionRegistrar
import noria.model.FocusDataKey
import noria.model.Presenter
import noria.model.buildAction

/** An action registered by a plugin; the console lists and performs these. */
data class ActionEntity(override val eid: EID) : Entity {
  val action: Action by ActionAttr

  companion object : EntityType<ActionEntity>(ActionEntity::class, ::ActionEntity) {
    val ActionAttr = requiredTransient<Action>("action")
  }
}

object FleetDataKeys {
  val window = FocusDataKey<WindowEntity, Unit>("window")
  val files = FocusDataKey<List<ContextFile>, Unit>("files")
}

/**
 * Weak keys: a builder leaves the set once nothing else refers to it, so entries don't pile up
 * over repeated builds.
 */
private val supervisorAllowed: MutableSet<ActionBuilder> = Collections.newSetFromMap(WeakHashMap())

private val NotInSupervisor = FocusDataKey<Unit, Unit>("notInSupervisor")

fun ActionBuilder.allowSupervisor() {
  supervisorAllowed += this
}

/** Registers the actions; in the supervisor an action stays unavailable unless its builder allows it. */
fun ContributionScope.actions(vararg actions: Action) {
  for (action in actions) {
    val guarded = buildAction(action.id, action.name) {
      // allowSupervisor is called inside action.builder, so the membership check must come after
      // it; isSupervisor is read each time the builder runs.
      action.builder(this).also { if (isSupervisor() && this !in supervisorAllowed) required(NotInSupervisor) }
    }
    new(ActionEntity) { it[ActionEntity.ActionAttr] = guarded }
  }
}

fun ContributionScope.actions(register: ActionRegistrar.() -> Unit) {
  object : ActionRegistrar {
    override fun action(id: ActionId, name: String, builder: ActionBuilder.() -> Presenter) = actions(buildAction(id, name, builder))
  }.register()
}
