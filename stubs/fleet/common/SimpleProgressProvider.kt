// Stand-in for fleet.common: a titled progress whose current state is a StateFlow.
package fleet.common

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.BackendProgress
import fleet.kernel.change
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SimpleProgressProvider(title: String) {
  private val mutableState = MutableStateFlow(BackendProgress())
  val state: StateFlow<BackendProgress> get() = mutableState

  suspend fun update(f: ChangeScope.(BackendProgress) -> BackendProgress) {
    change { mutableState.value = f(mutableState.value) }
  }

  fun clearProgressState(progress: BackendProgress): BackendProgress =
    progress.copy(percentCompleted = 0.0, currentOperationName = null)
}
