/*
 * Defines the kernel entities for themes: loaded themes looked up by a unique id, rows of the
 * Settings theme list, and the default dark and light pair. The default contribution creates the
 * DefaultThemeEntity once, then registers each bundled theme by id with a ThemeProvider wrapping
 * it. The editable flag on a loaded theme is what the folder watcher checks before removing a
 * theme whose file is deleted.
 */
package fleet.frontend.theme

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.ProtocolPath
import fleet.dock.api.ThemeId
import fleet.kernel.plugins.ContributionScope
import fleet.themes.BUNDLED_THEMES
import fleet.themes.DefaultTheme
import fleet.themes.FleetTheme
import fleet.themes.THEME_DEFAULT_DARK
import fleet.themes.THEME_DEFAULT_LIGHT
import kotlinx.serialization.builtins.serializer

/** A theme loaded in the kernel, looked up by its id. */
data class FleetThemeEntity(override val eid: EID) : Entity {
  val id: ThemeId by idAttr
  val theme: FleetTheme by themeAttr
  val editable: Boolean by editableAttr

  companion object : EntityType<FleetThemeEntity>(FleetThemeEntity::class, ::FleetThemeEntity) {
    /**
     * Because the id is unique, at most one loaded theme exists per id, which lets `entity(idAttr,
     * id)` look it up directly.
     */
    val idAttr = requiredValue("id", ThemeId.serializer(), unique = true)
    /**
     * The theme object is held as a transient value with no serializer, unlike the id and editable
     * flags.
     */
    val themeAttr = requiredTransient<FleetTheme>("theme")
    val editableAttr = requiredValue("editable", Boolean.serializer())
  }
}

/** A row of the theme list shown in Settings. */
data class ThemeEntity(override val eid: EID) : Entity {
  val themeId: ThemeId by themeIdAttr
  val name: String by nameAttr
  val isEditable: Boolean by isEditableAttr

  companion object : EntityType<ThemeEntity>(ThemeEntity::class, ::ThemeEntity) {
    val themeIdAttr = requiredValue("themeId", ThemeId.serializer())
    val nameAttr = requiredValue("name", String.serializer())
    val isEditableAttr = requiredValue("isEditable", Boolean.serializer())
  }
}

data class DefaultThemeEntity(override val eid: EID) : Entity {
  val defaultTheme: DefaultTheme by defaultThemeAttr

  companion object : EntityType<DefaultThemeEntity>(DefaultThemeEntity::class, ::DefaultThemeEntity) {
    val defaultThemeAttr = requiredTransient<DefaultTheme>("defaultTheme")
  }
}

internal val defaultThemeContribution: ContributionScope.() -> Unit = {
  new(DefaultThemeEntity) {
    // The default pair is built from the bundled dark and light defaults.
    it[DefaultThemeEntity.defaultThemeAttr] = DefaultTheme(THEME_DEFAULT_DARK, THEME_DEFAULT_LIGHT)
  }
  BUNDLED_THEMES.forEach { theme(it.id, false, ThemeProvider(it)) }
}

/**
 * Pairs a new theme's id with the path of its file.
 */
internal data class CreatedUniqueTheme(val id: ThemeId, val path: ProtocolPath)
