/*
 * Holds a serializable record of where and how an editor is opened (file location, optional title,
 * carets, ranges and two flags) and builds it from navigation parameters. The companion's keys
 * name typed entries in the parameters' data map, and the factory copies each one into its
 * matching field, with defaults for missing flags.
 */
package fleet.frontend.layout.recovery

import fleet.api.FileDescriptor
import fleet.frontend.navigation.EditorNavigationParameters
import fleet.frontend.navigation.NavigationCaretPosition
import fleet.frontend.navigation.NavigationLocation
import fleet.frontend.navigation.NavigationParameterKey
import fleet.frontend.navigation.NavigationParameters
import fleet.frontend.navigation.NavigationRange
import fleet.frontend.navigation.navigationLocation
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The location default reads the deprecated fileDescriptor only when location is absent, so input
 * lacking both fails on the non-null assertion.
 */
@Serializable
private data class EditorLocation (
    @Deprecated(message = "use #location")
    val fileDescriptor: FileDescriptor? = null,
    val location: NavigationLocation = navigationLocation(fileDescriptor!!),
    val customTitle: String? = null,
    val caretPositions: List<NavigationCaretPosition>? = null,
    val scrollRange: NavigationRange? = null,
    val searchEntryRange: NavigationRange? = null,
    val targetMatchRange: NavigationRange? = null,
    val preserveMultiCaret: Boolean = false,
    val prebuildFolds: Boolean = true,
) {

    companion object {
        /**
         * The value is a whole list of caret positions, stored as one entry through a list
         * serializer.
         */
        val NavigationCaretPositions = NavigationParameterKey(
            name = "NavigationCaretPositions",
            serializer = ListSerializer(NavigationCaretPosition.serializer()))

        val EditorTitle = NavigationParameterKey("EditorTitle", String.serializer())

        @Suppress("DEPRECATION")
        fun fromNavigationParameters(parameters: NavigationParameters): EditorLocation? {
            // Yields null when the parameters carry no file descriptor; every other entry is
            // optional.
            return parameters.fileDescriptor?.let { fileDescriptor ->
                val scrollRange = parameters.data[EditorNavigationParameters.range]
                val caretPositions = parameters.data[NavigationCaretPositions]
                // The built object keeps the deprecated fileDescriptor field null, because the
                // descriptor is only used to derive the location.
                val location = navigationLocation(fileDescriptor)
                val title = parameters.data[EditorTitle]
                val entryRange = parameters.data[EditorNavigationParameters.searchEntryRange]
                val targetRange = parameters.data[EditorNavigationParameters.targetMatchRange]
                // A missing or null entry counts as false, so multi-caret is preserved only on an
                // explicit true.
                val preserveMultiCaret = parameters.data[NavigationParameters.preserveMultiCaret] == true
                // Folds are prebuilt unless the entry is explicitly false, so a missing entry
                // gives true.
                val prebuildFolds = parameters.data[EditorNavigationParameters.prebuildFolds] != false
                EditorLocation(
                    location = location,
                    customTitle = title,
                    caretPositions = caretPositions,
                    scrollRange = scrollRange,
                    searchEntryRange = entryRange,
                    targetMatchRange = targetRange,
                    preserveMultiCaret = preserveMultiCaret,
                    prebuildFolds = prebuildFolds,
                )
            }
        }
    }
}
