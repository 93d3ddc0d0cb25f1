// Stand-in for fleet.api.auth: the OAuth option a workspace server offers.
package fleet.api.auth

import fleet.api.WorkspaceId
import kotlinx.serialization.Serializable

@Serializable
data class SpaceAuthOptions(val spaceInstance: String, val workspaceId: WorkspaceId)
