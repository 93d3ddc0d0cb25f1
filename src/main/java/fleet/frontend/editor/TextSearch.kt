/*
 * Declares serializable search query and mode types with no members.
 */
package fleet.frontend.editor

import kotlinx.serialization.Serializable

@Serializable
class TextSearchQuery

@Serializable
enum class SearchMode
