// Stand-in for fleet.dock.api: the selected theme, held in the coroutine context.
package fleet.dock.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

@Serializable
data class ThemeId(val id: String)

class SelectedThemeState(initial: ThemeId) : AbstractCoroutineContextElement(Key) {
  // The second component counts the sets, so setting the same theme again still emits.
  private val state = MutableStateFlow(initial to 0L)
  val theme: StateFlow<Pair<ThemeId, Long>> = state

  fun setTheme(id: ThemeId) = state.update { id to it.second + 1 }

  companion object Key : CoroutineContext.Key<SelectedThemeState> {
    fun fromContext(context: CoroutineContext): SelectedThemeState = context[Key] ?: error("no SelectedThemeState in context")
  }
}

fun getCurrent(state: SelectedThemeState): ThemeId = state.theme.value.first
