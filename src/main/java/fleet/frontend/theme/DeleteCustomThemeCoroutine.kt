/*
 * Deletes the entry at a given path on a filesystem and returns the RPC result.
 */
package fleet.frontend.theme

import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.common.topology.Filesystem

internal class DeleteCustomThemeCoroutine(private val filesystem: Filesystem, private val path: ProtocolPath) {
  suspend fun invoke(): RpcResult<Unit, IOError> {
    // The delete is requested non-recursively, and any failure comes back inside the RpcResult as
    // an IOError.
    return filesystem.delete(path = path, recursively = false)
  }
}
