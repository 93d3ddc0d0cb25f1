/*
 * Checks several frontend data pieces one by one. These cover the backspace handler registry and
 * its delete behaviour, the layout migration and JSON decoding of window data, and the file
 * address and header of navigation thunks. They also cover a frontend setting, the int and float
 * report filters, and equality of workspace locations. Parts that need the database run inside
 * runFrontend. The pure data checks run outside it.
 */
package fleet.frontend.workspace

import andel.editor.TextCaret
import andel.editor.TextEditor
import fleet.api.*
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.settings.changeLocal
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.editor.typing.*
import fleet.frontend.layout.recovery.*
import fleet.frontend.navigation.*
import fleet.frontend.runFrontend
import fleet.frontend.settings.*
import fleet.kernel.change
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlin.test.*

class FrontendDataTest {
  // Builds a TextEditor on the text with one caret and runs the handler's backward or forward
  // delete on it. with(this) puts the handler in scope so its TextEditor extensions resolve.
  // Returns the resulting text.
  private suspend fun BackspaceHandler.edit(text: String, caret: TextCaret, forward: Boolean = false) =
    TextEditor(text, listOf(caret)).also { with(this) { if (forward) it.handleForward(caret) else it.handleBackward(caret) } }.text

  @Test
  fun `backspace handlers`() {
    // Outside a running frontend, only the default handler is returned.
    assertEquals(listOf(DefaultBackspaceHandler.instance), getBackspaceHandlers())
    // A registered list replaces the default. Traced on "abc": backward at 2 gives "ac", and
    // forward at 0 gives "bc". Backward at 0 and forward at 3 change nothing. A caret with
    // selection 1..3 deletes the selection in both directions, leaving "a". A handler with no
    // originalHandler leaves the text unchanged.
    runFrontend("", before = {
      assertEquals(listOf(DefaultBackspaceHandler.instance), getBackspaceHandlers())
      val h = object : BackspaceHandler() {}.apply { originalHandler = DefaultBackspaceHandler.instance }
      change { BackspaceHandlersEntity.new { it[BackspaceHandlersEntity.BackspaceHandlersAttr] = listOf(h) } }
      val handler = getBackspaceHandlers().single()
      assertSame(h, handler)
      assertEquals(listOf("ac", "bc", "abc", "abc", "a", "a"), listOf(
        handler.edit("abc", TextCaret(2)), handler.edit("abc", TextCaret(0), true), handler.edit("abc", TextCaret(0)),
        handler.edit("abc", TextCaret(3), true), handler.edit("abc", TextCaret(3, 1, 3)), handler.edit("abc", TextCaret(1, 1, 3), true)))
      assertEquals("abc", object : BackspaceHandler() {}.edit("abc", TextCaret(2)))
    })
  }

  @Test
  fun `layout data`() {
    val loc = SerializedViewLocation("x", JsonNull)
    // The migration keeps a conversation panel only if its navigation parameters hold the
    // serialized view location. Otherwise it drops the panel, and a window without one stays
    // without it.
    val panels = migrationAirLayout44(listOf(
      AirWindowEntityData(AirConversationPanelEntityData(loc, NavigationParameters { put(serializedViewLocationNavigationParameter.name, Json.encodeToJsonElement(loc)) })),
      AirWindowEntityData(AirConversationPanelEntityData(loc, NavigationParameters())), AirWindowEntityData()))
    assertEquals(listOf(AirConversationPanelEntityData(loc), null, null), panels.map { it.conversationPanel })
    // Decoding fills chatsPanel and tabGroup from the JSON, and any field the JSON omits has to
    // match its default.
    assertEquals(AirWindowEntityData(chatsPanel = AirChatsPanelEntityData(loc), tabGroup = AirTabGroupEntityData(emptyList())),
                 Json.decodeFromString("""{"chatsPanel":{"viewLocation":{"viewTypeId":"x","location":null}},"tabGroup":{"children":[]}}"""))
    // Data holding only a rect is rejected by decoding.
    assertFailsWith<SerializationException> { Json.decodeFromString<WindowEntityData>("""{"rect":{"x":0,"y":0,"width":1,"height":1}}""") }
    val address = FileAddress(HostId("h"), ProtocolPath.of("/a", Os.Unix))
    runFrontend("", before = {
      val file = change {
        NavigationThunkLayoutEntity.new {
          // The location is a file view, so its entity exposes the address.
          it[NavigationThunkLayoutEntity.ViewLocationAttr] = SerializedViewLocation(FileViewId.id, Json.encodeToJsonElement(FileViewLocation(NavigationLocation(address))))
          it[NavigationThunkLayoutEntity.DisplayNameAttr] = "D"
        }
      }
      val other = change { NavigationThunkLayoutEntity.new { it[NavigationThunkLayoutEntity.ViewLocationAttr] = loc } }
      assertEquals(listOf(address, null), listOf(file.fileAddress, other.fileAddress))
      assertEquals(listOf("D", "Unknown"), listOf(file.thunkHeader().title, other.thunkHeader().fullTitle))
    })
  }

  @Test
  fun settings() {
    // The setting starts true and reads false after a local change.
    runFrontend("", before = {
      val key = FleetFrontendSettingsKeys.useSystemFileDialog
      assertTrue(queryFrontendSettings(key))
      changeLocal(key, false)
      assertFalse(queryFrontendSettings(key))
    })
    // The int filter accepts "3" but not "3.0" or "x". A Float value reports "null".
    assertEquals(listOf(true, false, false, "3", "null"), listOf(AllowedIntReporter.isAllowedToReport("3"),
      AllowedIntReporter.isAllowedToReport("3.0"), AllowedIntReporter.isAllowedToReport("x"), AllowedIntReporter.reportValue(3), AllowedIntReporter.reportValue(3f)))
    // The float filter accepts "1.5", and a Double value reports "null".
    assertEquals(listOf(true, false, "1.5", "null"), listOf(AllowedFloatReporter.isAllowedToReport("1.5"),
      AllowedFloatReporter.isAllowedToReport("x"), AllowedFloatReporter.reportValue(1.5f), AllowedFloatReporter.reportValue(1.5)))
    // Workspace locations compare and hash by their root entity, so roots 1 and 2 differ.
    val w = Location.Workspace(SharedWorkspaceRootEntity(1))
    assertEquals(w, Location.Workspace(SharedWorkspaceRootEntity(1)))
    assertEquals(w.hashCode(), Location.Workspace(SharedWorkspaceRootEntity(1)).hashCode())
    assertNotEquals(w, Location.Workspace(SharedWorkspaceRootEntity(2)))
  }
}
