// Stand-in for noria.model: actions built against an action context and performed from it.
package noria.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

data class ActionId(val id: String)

enum class FleetActionIds(val id: ActionId) {
  AddFolderToWorkspace(ActionId("add-folder-to-workspace")),
  EditColorTheme(ActionId("edit-color-theme")),
}

enum class CommonTrigger { SaveFile, SaveAs }

class Action(val id: ActionId, val name: String, val builder: ActionBuilder.() -> Presenter)

fun buildAction(id: ActionId, name: String, builder: ActionBuilder.() -> Presenter): Action = Action(id, name, builder)

interface ActionRegistrar {
  fun action(id: ActionId, name: String, builder: ActionBuilder.() -> Presenter)
}

interface ActionBuilder {
  fun nameAliases(vararg aliases: String)
  fun <T : Any> required(key: FocusDataKey<T, *>): Requirement<T>
  fun <T : Any> optional(key: FocusDataKey<T, *>): Requirement<T?>
  fun shortcut(trigger: CommonTrigger)
  fun callback(callback: (PerformScope) -> Unit): Presenter
  fun dynamic(dynamic: (PresenterScope) -> Unit): Presenter
}

class Presenter(internal val present: (PresenterScope) -> Unit)

fun interface PresenterScope {
  fun callback(callback: (PerformScope) -> Unit)
}

interface PerformScope {
  val coroutineScope: CoroutineScope
  fun <T> getValue(requirement: Requirement<T>): T
}

class Requirement<T>(internal val key: FocusDataKey<*, *>)

class FocusDataKey<T : Any, R>(name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getAllWeighted(map: Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<ActionContext.Data<Any>>>): List<ActionContext.Data<T>> =
    map[this]?.map { it as ActionContext.Data<T> }.orEmpty()
}

class ActionContext(val attrsMap: Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<Data<Any>>>) {
  // Higher weight ranks higher; at equal weight, the nearer focus layer (lower index) does.
  data class Data<out T>(val value: T, val focusLayerIndex: Int, val weight: Int) : Comparable<Data<*>> {
    override fun compareTo(other: Data<*>): Int = compareValuesBy(this, other, { it.weight }, { -it.focusLayerIndex })
  }
}

// Runs the builder against the context; false when a required key is absent or no callback is presented.
suspend fun Action.perform(context: ActionContext): Boolean {
  fun Requirement<*>.value() = key.getAllWeighted(context.attrsMap).maxOrNull()?.value
  var available = true
  val presenter = object : ActionBuilder {
    override fun nameAliases(vararg aliases: String) {}
    override fun <T : Any> required(key: FocusDataKey<T, *>) = Requirement<T>(key).also { if (it.value() == null) available = false }
    override fun <T : Any> optional(key: FocusDataKey<T, *>) = Requirement<T?>(key)
    override fun shortcut(trigger: CommonTrigger) {}
    override fun callback(callback: (PerformScope) -> Unit) = Presenter { it.callback(callback) }
    override fun dynamic(dynamic: (PresenterScope) -> Unit) = Presenter(dynamic)
  }.builder()
  if (!available) return false
  var callback: ((PerformScope) -> Unit)? = null
  presenter.present { callback = it }
  val perform = callback ?: return false
  coroutineScope {
    perform(object : PerformScope {
      override val coroutineScope = this@coroutineScope
      @Suppress("UNCHECKED_CAST")
      override fun <T> getValue(requirement: Requirement<T>) = requirement.value() as T
    })
  }
  return true
}
