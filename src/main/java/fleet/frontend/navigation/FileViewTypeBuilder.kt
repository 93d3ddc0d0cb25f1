/*
 * Plugin DSL for declaring a file view type: how it opens and builds views for an entity, plus
 * predicates for replacing history entries and for file sizes.
 */
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.Entity
import fleet.common.document.FileSize
import fleet.kernel.plugins.PluginDsl
import kotlinx.coroutines.CoroutineScope

@PluginDsl
interface FileViewTypeBuilder {
  /**
   * Takes a suspend opener for a location and returns a function of that same type.
   */
  @PluginDsl
  fun Open(open: suspend CoroutineScope.(FileViewLocation) -> FileView): suspend CoroutineScope.(FileViewLocation) -> FileView

  fun View(entity: Entity, builder: FileViewBuilder.() -> Renderer): FileView

  fun shouldReplaceHistoryEntry(predicate: (current: FileViewLocation, change: FileViewLocation, sameDocumentId: Boolean) -> Boolean)

  fun fileSizeLimit(predicate: (FileViewLocation, fileSize: FileSize) -> Boolean)

  fun supportBinaryFiles()
}
