package fleet.frontend.undo

import kotlin.Unit

/**
 * Skip and cancel carry no undo; only Done holds a revert step.
 */
private sealed interface CopyMoveResult {
  data object SkippedByUser : CopyMoveResult
  data object CancelledByUser : CopyMoveResult
  data class Done(val undoFn: suspend () -> Unit) : CopyMoveResult
}
