/*
 * A cold flow that, on each collection, routes the source's theme ids through a
 * ThemeWorkersMapCollector that wraps the downstream collector.
 */
package fleet.frontend.theme

import fleet.dock.api.ThemeId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeWorkersMapFlow(private val sourceFlow: Flow<ThemeId>) : Flow<ThemeId> {
  override suspend fun collect(collector: FlowCollector<ThemeId>) {
    sourceFlow.collect(ThemeWorkersMapCollector(collector))
  }
}
