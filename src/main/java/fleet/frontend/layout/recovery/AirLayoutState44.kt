/*
 * Upgrades stored window records by rebuilding each conversation panel from the view location held
 * in its deprecated navigation parameters.
 */
package fleet.frontend.layout.recovery

import fleet.frontend.navigation.serializedViewLocationNavigationParameter

// Rebuilds each conversation panel from the view location kept in its legacy navigation parameters.
fun migrationAirLayout44(data: List<AirWindowEntityData>): List<AirWindowEntityData> {
    // Each input window yields exactly one output window, so order and count are kept.
    return data.map { airWindow ->
        val conversationPanel = airWindow.conversationPanel
        // A panel that has no navigation parameters, or whose parameters lack a view location,
        // becomes null; copy keeps every other window field unchanged.
        airWindow.copy(
            conversationPanel = conversationPanel?.navigationParams?.let { navigationParams ->
                navigationParams.data[serializedViewLocationNavigationParameter]?.let { viewLocation ->
                    AirConversationPanelEntityData(
                        viewLocation = viewLocation
                    )
                }
            }
        )
    }
}
