// Stand-in for fleet.api: progress and workspace id values.
package fleet.api

import kotlinx.serialization.Serializable

data class BackendProgress(val percentCompleted: Double = 0.0, val currentOperationName: String? = null)

@Serializable
@JvmInline
value class WorkspaceId(val uid: String) {
  companion object {
    fun fromString(s: String): WorkspaceId = WorkspaceId(s)
  }
}
