/*
 * Builds a two-line report of the product name, its version and the OS details. When running from
 * sources, the version is the git commit read from the IntelliJ project's .git files; otherwise it
 * is the shipped version.
 */
package fleet.frontend.help

import fleet.common.plugins.currentShipVersion
import fleet.frontend.FrontendEntity
import fleet.multiplatform.shims.multiplatformIO
import fleet.multiplatform.shims.runInterruptible
import fleet.preferences.FleetFromSourcesPaths
import fleet.util.Os
import fleet.util.async.catching
import kotlinx.coroutines.Dispatchers
import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

class VersionsInfo {
    suspend fun getVersionsInfo(): String =
        """
      ${FrontendEntity.single().productName} version: ${fleetVersionOrRevision("git #", "build ")}
      OS: ${osVersion()}
      """.trimIndent()

    /**
     * Prefixes are interpolated as given, so a null prefix shows up as the text "null".
     */
    suspend fun fleetVersionOrRevision(gitPrefix: String?, buildPrefix: String?): String {
        if (!FleetFromSourcesPaths.isRunningFromSources()) {
            return "${buildPrefix}${currentShipVersion().version}"
        }
        return "${gitPrefix}${gitRevision()}"
    }

    private suspend fun gitRevision(): String {
        val ijRoot = FleetFromSourcesPaths.intellijProjectRoot
        // Any read failure gives "Unknown revision". If HEAD holds a bare hash, split leaves it
        // unchanged and reading .git/<hash> fails, which also gives the fallback.
        return catching {
            runInterruptible(Dispatchers.multiplatformIO) {
                // .git/HEAD holds "ref: <path>"; the referenced file holds the commit hash
                val head = SystemFileSystem.source(Path(ijRoot, ".git/HEAD")).buffered().use { it.readString() }.split(": ").last().trim()
                SystemFileSystem.source(Path(ijRoot, ".git/$head")).buffered().use { it.readString() }.trim()
            }
        }.getOrNull() ?: "Unknown revision"
    }

    /**
     * Renders as "name (version, arch)".
     */
    private fun osVersion() = "${Os.INSTANCE.name} (${Os.INSTANCE.version}, ${Os.INSTANCE.arch})"
}
