package fleet.frontend.theme

import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.errorOrNull
import fleet.api.writeFile
import fleet.common.topology.Filesystem

/**
 * Returns null when the write succeeds.
 */
internal suspend fun Filesystem.writeUniqueThemeError(
  path: ProtocolPath,
  themeContent: ByteArray,
): IOError? =
  writeFile(path, themeContent, openMode = OpenMode.New).errorOrNull()
