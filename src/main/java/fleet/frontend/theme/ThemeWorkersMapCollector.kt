/*
 * Passes every ThemeId straight to the downstream collector and adds no behaviour of its own.
 */
package fleet.frontend.theme

import fleet.dock.api.ThemeId
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeWorkersMapCollector(private val downstream: FlowCollector<ThemeId>) : FlowCollector<ThemeId> {
  override suspend fun emit(value: ThemeId) {
    downstream.emit(value)
  }
}
