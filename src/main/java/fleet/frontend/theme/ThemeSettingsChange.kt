/*
 * Replaces all theme entities within one database change: existing ones are deleted, then one is
 * created per map entry, with the pair giving the name and the editable flag.
 */
package fleet.frontend.theme

import com.jetbrains.rhizomedb.ChangeScope
import fleet.dock.api.ThemeId

internal class ThemeSettingsChange(private val availableThemes: Map<ThemeId, Pair<String, Boolean>>) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    ThemeEntity.all().forEach { change.delete(it) }
    for ((themeId, data) in availableThemes) {
      change.new(ThemeEntity) {
        it.set(ThemeEntity.themeIdAttr, themeId)
        it.set(ThemeEntity.nameAttr, data.first)
        it.set(ThemeEntity.isEditableAttr, data.second)
      }
    }
    // Always added after the map's themes, as a non-editable entry.
    change.new(ThemeEntity) {
      it.set(ThemeEntity.themeIdAttr, SYNC_WITH_OS)
      it.set(ThemeEntity.nameAttr, "Sync with OS")
      it.set(ThemeEntity.isEditableAttr, false)
    }
  }
}
