/*
 * Creates a scratch document with a fresh "UntitledN" name and opens it in a file view tab, tying
 * the document's lifetime to that tab. The name comes from existing scratch fallback names, the
 * document is created inside a change transaction, and then navigation opens it. On success a
 * dispose hook deletes the document when the view goes away; if navigation yields no view,
 * creation is undone and an exception is thrown.
 */
package fleet.frontend.editor.scratch

import com.jetbrains.rhizomedb.exists
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType
import fleet.common.document.ScratchDocumentEntity
import fleet.common.document.createScratch
import fleet.frontend.isSupervisor
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.FileViewLocation
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.FileViewId
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.navigationLocation
import fleet.frontend.onDispose
import fleet.kernel.change
import fleet.kernel.changeAsync

/**
 * Opens [text] in a new scratch document tab.
 *
 * deletion of the tab will delete the scratch document
 */
suspend fun openScratchEditor(
  text: String,
  showOpts: ShowOpts,
  mediaType: MediaType? = null,
  languageId: LanguageId? = null,
): ViewEntity<*> {
  // Fails with IllegalArgumentException when called in the supervisor.
  require(!isSupervisor())
  val knownNames = ScratchDocumentEntity.all().map { it.fallbackName }.toSet()
  val name = generateScratchName(knownNames)
  val scratch = change {
    createScratch(text, name, mediaType = mediaType, languageId = languageId)
  }
  val location = FileViewLocation(navigationLocation(scratch.document))
  val viewEntity = navigate(FileViewId, location, showOpts)
  if (viewEntity != null) {
    onDispose(viewEntity) { coroutineScope ->
      coroutineScope.changeAsync {
        // The document may already be gone by dispose time, so delete only if it still exists.
        if (scratch.exists())
          delete(scratch.document)
      }
    }
    return viewEntity
  }
  else {
    // rollback the scratch document creation
    change {
      delete(scratch.document)
    }
    throw IllegalStateException("failed to open scratch file")
  }
}

/**
 * Picks the lowest free index from 1 upward, so {Untitled1, Untitled3} gives Untitled2.
 */
private fun generateScratchName(knownNames: Set<String>): String {
  var ix = 1
  while (knownNames.contains("Untitled$ix")) {
    ix++
  }
  return "Untitled$ix"
}
