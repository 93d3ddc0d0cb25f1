/*
 * Declares how copy and move ask the user to resolve name conflicts and I/O errors.
 */
package fleet.frontend.undo

import fleet.api.IOError
import fleet.api.ProtocolPath

interface ConflictUi {
  suspend fun askUserOnNameConflict(file: ProtocolPath): NameConflictDecision

  suspend fun askUserOnError(file: ProtocolPath, error: IOError): IOErrorDecision
}
