// Stand-in for fleet.preferences: run-mode flags read from system properties.
package fleet.preferences

object FleetFromSourcesPaths {
  fun isRunningFromSources(): Boolean = System.getProperty("fleet.sources.root") != null

  val intellijProjectRoot: String
    get() = System.getProperty("fleet.sources.root") ?: error("not running from sources")
}

fun isFleetTestMode(): Boolean = System.getProperty("fleet.test.mode").toBoolean()
