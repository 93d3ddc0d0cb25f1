/*
 * Serializable value describing a text search, in which the replacement may be null.
 */
package fleet.frontend.places

import fleet.frontend.editor.SearchMode
import fleet.frontend.editor.TextSearchQuery

import kotlinx.serialization.Serializable

@Serializable
data class TextSearchLocation(
  val query: TextSearchQuery,
  val replacement: String?,
  val searchMode: SearchMode,
  val hasCloseButton: Boolean,
)
