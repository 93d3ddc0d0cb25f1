/*
 * Keeps open views as kernel entities and opens or refocuses them. Each view is tied to a window,
 * a location, a title, an optional document and a focus counter. `navigate` picks a window and
 * resolves the location's document through documentOf. Then, in one change, it either raises the
 * focus order of a view already showing that location in the window or creates a new view. The
 * focused view of a window is its view with the highest focus order. The file overloads wrap an
 * address or descriptor into a FileViewLocation with an optional single caret.
 */
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.name
import fleet.api.readFile
import fleet.common.document.DocumentEntity
import fleet.common.document.ScratchDocumentEntity
import fleet.common.topology.Filesystem
import fleet.compose.theme.ThemeKey
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.kernel.change
import fleet.navigation.common.api.ViewTypeId
import kotlinx.serialization.builtins.serializer
import noria.windowManagement.extensions.windowManager

/** An open view (a tab) in a window; the last focused one holds the focused document. */
data class ViewEntity<T>(override val eid: EID) : Entity {
  val window: WindowEntity by WindowAttr
  /**
   * The location is stored as a transient value and compared with `==` in navigate, so its type's
   * equality decides whether a view is reused.
   */
  val location: Any by LocationAttr
  val title: String by TitleAttr
  val document: DocumentEntity? by DocumentAttr
  /**
   * One counter is shared by views in all windows, so values from different windows are
   * comparable.
   */
  val focusOrder: Long by FocusOrderAttr

  companion object : EntityType<ViewEntity<*>>({ ViewEntity<Any?>(it) }) {
    val WindowAttr = requiredRef<WindowEntity>("window", com.jetbrains.rhizomedb.RefFlags.CASCADE_DELETE_BY)
    val LocationAttr = requiredTransient<Any>("location")
    val TitleAttr = requiredValue("title", String.serializer())
    val DocumentAttr = optionalRef<DocumentEntity>("document")
    val FocusOrderAttr = requiredValue("focusOrder", Long.serializer())
  }
}

class View<T>

typealias FileView = View<FileViewLocation>

interface FileViewBuilder

interface Renderer

interface Navigation

data class ViewHeader(val title: String, val fullTitle: String, val icon: ThemeKey<String>?, val tooltip: String?)

data class NavigationContext(override val eid: EID) : Entity {
  companion object : EntityType<NavigationContext>(NavigationContext::class, ::NavigationContext)
}

/**
 * This scans every view; with no views in the window it gives null, and on equal orders
 * maxByOrNull keeps the first one found.
 */
fun focusedView(window: WindowEntity): ViewEntity<*>? = ViewEntity.all().filter { it.window == window }.maxByOrNull { it.focusOrder }

/** Opens the view of [location] in the target window (or the first one), or focuses the one already there. */
@Suppress("UNCHECKED_CAST")
suspend fun <T> navigate(viewTypeId: ViewTypeId<T>, location: T, showOpts: ShowOpts): ViewEntity<T>? {
  // The target window falls back to the first window; when there is none, it returns null before
  // any change is made.
  val window = showOpts.targetWindow ?: WindowEntity.all().firstOrNull() ?: return null
  val fileLocation = (location as? FileViewLocation)?.location
  // The document is resolved outside the change block because documentOf may read a file and run
  // its own change.
  val document = fileLocation?.let { documentOf(it) }
  val view = change {
    // Example: with existing orders 3 and 7 in any windows, the new order is 8; with no views at
    // all it is 1.
    val focusOrder = (ViewEntity.all().maxOfOrNull { it.focusOrder } ?: 0L) + 1
    // Reuse needs the same window and an equal location; the existing view keeps its title and
    // document, and only its focus order moves.
    ViewEntity.all().firstOrNull { it.window == window && it.location == location }
      ?.also { set(it, ViewEntity.FocusOrderAttr, focusOrder) }
    ?: new(ViewEntity) {
      it[ViewEntity.WindowAttr] = window
      it[ViewEntity.LocationAttr] = location as Any
      // The title is chosen in order: the location's customTitle, then the fallbackName of a
      // scratch holding the document, then the file name of the address, then the view type id.
      it[ViewEntity.TitleAttr] = (location as? FileViewLocation)?.customTitle
                                 ?: document?.let { doc -> ScratchDocumentEntity.all().find { scratch -> scratch.document == doc }?.fallbackName }
                                 ?: fileLocation?.fileAddress?.name
                                 ?: viewTypeId.id
      it[ViewEntity.DocumentAttr] = document
      it[ViewEntity.FocusOrderAttr] = focusOrder
    }
  }
  // Tests assert on this console line, for example "Opened Untitled1 in window 1".
  windowManager().println("Opened ${view.title} in window ${window.id}")
  // The unchecked cast holds because the view was either created with this T location or found by
  // an equal one.
  return view as ViewEntity<T>
}

/**
 * A non-null offset becomes a one-element caret list; a null offset gives a null list.
 */
suspend fun navigate(file: FileDescriptor, options: ShowOpts, offset: Long? = null): ViewEntity<FileViewLocation>? =
  navigate(FileViewId, FileViewLocation(navigationLocation(file), offset?.let { listOf(NavigationCaretPosition(it)) }), options)

/**
 * The argument order differs from the descriptor overload: offset comes before options.
 */
suspend fun navigate(file: FileAddress, offset: Long?, options: ShowOpts): ViewEntity<FileViewLocation>? =
  navigate(FileDescriptor.Address(file), options, offset)

/**
 * The lookup order is: a documentId wins without checking that the entity exists; then an existing
 * document with the same address; then the file text read from its host. It returns null without
 * an address, for an unknown host or when the read fails.
 */
private suspend fun documentOf(location: NavigationLocation): DocumentEntity? {
  location.documentId?.let { return DocumentEntity(it) }
  val address = location.fileAddress ?: return null
  DocumentEntity.all().find { it.fileAddress == address }?.let { return it }
  // The bytes are decoded as UTF-8; any failure in lookup or reading turns into null here through
  // getOrNull and the safe calls.
  val text = Filesystem.lookup(address.hostId)?.readFile(address.path)?.getOrNull()?.decodeToString() ?: return null
  return change {
    new(DocumentEntity) {
      it[DocumentEntity.textAttr] = text
      it[DocumentEntity.fileAddressAttr] = address
    }
  }
}
