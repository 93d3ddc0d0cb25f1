// Stand-in for fleet.api.workspace.document: a document's media type and language.
package fleet.api.workspace.document

import kotlinx.serialization.Serializable

@Serializable
data class MediaType(val value: String)

@Serializable
data class LanguageId(val id: String)
