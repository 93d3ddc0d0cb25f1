/*
 * Progress update that shows the operation's path representation, joined with the default ", "
 * separator, as the current operation name.
 */
package fleet.frontend.fsd

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.BackendProgress

internal class PasteOperationNameUpdate(private val operation: PasteOperation) : (ChangeScope, BackendProgress) -> BackendProgress {
  override fun invoke(changeScope: ChangeScope, progress: BackendProgress): BackendProgress =
    progress.copy(currentOperationName = operation.pathRepresentation.joinToString())

}
