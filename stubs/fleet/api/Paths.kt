// Stand-in for fleet.api: hosts, OS paths and file addresses.
package fleet.api

import kotlinx.serialization.Serializable

enum class Os {
  Windows, Unix;

  companion object {
    fun local(): Os = if (System.getProperty("os.name").startsWith("Windows")) Windows else Unix
  }
}

@Serializable
data class HostId(val id: String)

// root is "" on Unix and the drive ("C:") on Windows.
@Serializable
data class ProtocolPath(val os: Os, val root: String, val segments: List<String>) {
  val name: String get() = segments.lastOrNull().orEmpty()

  private val separator: String get() = if (os == Os.Windows) "\\" else "/"

  fun child(name: String): ProtocolPath = copy(segments = segments + name)

  fun resolveChild(name: String): ProtocolPath = copy(segments = segments + name.split('/'))

  fun startsWith(other: ProtocolPath): Boolean =
    os == other.os && root == other.root && segments.take(other.segments.size) == other.segments

  fun joinToString(): String = root + separator + segments.joinToString(separator)

  companion object {
    fun of(path: String, os: Os): ProtocolPath = requireNotNull(ofOrNull(path, os)) { "not an absolute path: $path" }

    fun ofOrNull(path: String, os: Os): ProtocolPath? {
      val root = when {
        os == Os.Unix && path.startsWith("/") -> ""
        os == Os.Windows && path.length > 2 && path[1] == ':' && path[2] in "\\/" -> path.take(2)
        else -> return null
      }
      val separators = if (os == Os.Windows) charArrayOf('\\', '/') else charArrayOf('/')
      return ProtocolPath(os, root, path.drop(root.length).split(*separators).filter { it.isNotEmpty() })
    }
  }
}

@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath)

val FileAddress.name: String get() = path.name

val FileAddress.parent: FileAddress?
  get() = if (path.segments.isEmpty()) null else copy(path = path.copy(segments = path.segments.dropLast(1)))

fun parent(address: FileAddress): FileAddress? = address.parent

val FileAddress.parents: Sequence<FileAddress> get() = generateSequence(parent) { it.parent }

fun FileAddress.child(name: String): FileAddress = copy(path = path.child(name))

fun FileAddress.resolveChild(name: String): FileAddress = copy(path = path.resolveChild(name))

@Serializable
sealed class FileDescriptor {
  @Serializable
  data class Address(val address: FileAddress) : FileDescriptor()
}
