/*
 * Progress update that sets the completed fraction after the operation at a zero-based index. For
 * example, index 2 of 4 operations gives 3/4 = 0.75.
 */
package fleet.frontend.fsd

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.BackendProgress

internal class PasteOperationIndexUpdate(private val index: Int, private val operations: List<PasteOperation>) : (ChangeScope, BackendProgress) -> BackendProgress {
  override fun invoke(changeScope: ChangeScope, progress: BackendProgress): BackendProgress =
    progress.copy(
      percentCompleted = (index + 1).toDouble() / operations.size.toDouble()
    )

}
