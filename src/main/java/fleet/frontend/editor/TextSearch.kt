package fleet.frontend.editor

import kotlinx.serialization.Serializable

@Serializable
data class TextSearchQuery(val text: String)

@Serializable
enum class SearchMode { Text, Regex }
