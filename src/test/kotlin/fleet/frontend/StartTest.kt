/*
 * Runs the frontend with one typed action and checks that the start lists the actions, opens an
 * Untitled1 view in the window and prints the opening line.
 */
package fleet.frontend

import fleet.frontend.navigation.ViewEntity
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class StartTest {
  @Test
  fun `the start lists the actions and performs a typed one`() {
    // The trailing lambda binds to runFrontend's `after` parameter, so it runs once every scripted
    // action has been performed.
    val output = runFrontend("new-temporary-file\n") { window ->
      assertEquals(listOf("Untitled1"), ViewEntity.all().filter { it.window == window }.map { it.title })
    }
    assertContains(output, "new-temporary-file: New Temporary File")
    assertContains(output, "Opened Untitled1 in window 1")
  }
}
