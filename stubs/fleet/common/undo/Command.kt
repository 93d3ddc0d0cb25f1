// Stand-in for fleet.common.undo: undoable commands and their revert steps.
package fleet.common.undo

interface Command {
  interface EffectCommand : Command {
    suspend fun execute(): RevertAction
  }
}

class RevertAction(description: String, val revert: suspend () -> Unit)
