/*
 * Answers each name conflict and each I/O error with Skip without asking anyone, so batch
 * operations go on past problem files.
 */
package fleet.frontend.undo

import fleet.api.IOError
import fleet.api.ProtocolPath

enum class NameConflictDecision { Skip, Cancel }

enum class IOErrorDecision { Skip, Cancel }

class SkipAllCoflicts : ConflictUi {
  override suspend fun askUserOnNameConflict(file: ProtocolPath): NameConflictDecision = NameConflictDecision.Skip

  override suspend fun askUserOnError(file: ProtocolPath, error: IOError): IOErrorDecision = IOErrorDecision.Skip
}
