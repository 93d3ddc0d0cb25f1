/*
 * Starts watching the path carried by a change event, using the local host's filesystem watch.
 */
package fleet.frontend.theme

import fleet.api.FsEvent
import fleet.common.topology.Host

internal class WatchChangedThemeCoroutine(private val localhost: Host, private val event: FsEvent) {
  suspend fun invoke() {
    val watch = localhost.fs.watch
    // The cast requires the event to be FsEvent.Changed; any other event type throws
    // ClassCastException.
    watchEditableTheme(watch, (event as FsEvent.Changed).path)
  }
}
