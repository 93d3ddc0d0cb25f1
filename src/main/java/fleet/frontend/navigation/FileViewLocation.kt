/*
 * Serializable description of where a file view opens, plus the view type id whose locations are
 * of this type.
 */
package fleet.frontend.navigation

import fleet.navigation.common.api.ViewTypeId
import kotlinx.serialization.Serializable

@Serializable
data class FileViewLocation(
  val location: NavigationLocation,
  val caretPositions: List<NavigationCaretPosition>? = null,
  val customTitle: String? = null,
  val navigationParameters: NavigationParameters = NavigationParameters {},
)


/**
 * The string "FileView" is the id under which this view type is keyed.
 */
val FileViewId: ViewTypeId<FileViewLocation> = ViewTypeId("FileView")
