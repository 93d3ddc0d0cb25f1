// Stand-in for fleet.common.topology: the local host's filesystem on the real disk through java.nio.
package fleet.common.topology

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAttributes
import fleet.api.FileInfo
import fleet.api.FileType
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.WatchApi
import fleet.kernel.change
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.readAttributes
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes

data class FilesystemEntity(override val eid: EID) : Entity {
  companion object : EntityType<FilesystemEntity>(FilesystemEntity::class, ::FilesystemEntity)
}

data class Host(val fs: Filesystem)

class Filesystem private constructor(val hostId: HostId, val provider: Entity) : FsApi {
  val watch: WatchApi = object : WatchApi {}
  val userHome: ProtocolPath = ProtocolPath.of(System.getProperty("user.home"), Os.local())

  suspend fun createFile(path: ProtocolPath): Deferred<RpcResult<Unit, IOError>> =
    CompletableDeferred(write(path, ByteArray(0), OpenMode.New))

  suspend fun delete(path: ProtocolPath, recursively: Boolean): RpcResult<Unit, IOError> = io {
    val target = path.nio()
    if (recursively) Files.walk(target).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    else target.deleteExisting()
  }

  suspend fun createDirectory(path: ProtocolPath): RpcResult<Unit, IOError> = io<Unit> { path.nio().createDirectories() }

  suspend fun move(source: ProtocolPath, target: ProtocolPath): RpcResult<Unit, IOError> = io<Unit> { source.nio().moveTo(target.nio()) }

  override suspend fun fileAttributes(path: ProtocolPath, followLinks: Boolean, useCache: Boolean): RpcResult<FileAttributes, IOError> =
    io { attributes(path.nio(), followLinks) }

  override suspend fun listDirectory(path: ProtocolPath, followLinks: Boolean): RpcResult<List<FileInfo>, IOError> = io {
    path.nio().listDirectoryEntries().map { entry ->
      val attributes = try { attributes(entry, followLinks) } catch (_: IOException) { null }
      FileInfo(entry.fileName.toString(), attributes, entry.isSymbolicLink() && entry.isDirectory())
    }
  }

  override suspend fun read(path: ProtocolPath): RpcResult<ByteArray, IOError> = io { path.nio().readBytes() }

  override suspend fun write(path: ProtocolPath, content: ByteArray, openMode: OpenMode): RpcResult<Unit, IOError> = io {
    val target = path.nio().createParentDirectories()
    if (openMode == OpenMode.New) target.writeBytes(content, StandardOpenOption.CREATE_NEW) else target.writeBytes(content)
  }

  companion object {
    private val registered = ConcurrentHashMap<HostId, Filesystem>()

    fun lookup(hostId: HostId): Filesystem? = registered[hostId]

    // One local filesystem, reachable under every given host id; its own hostId is the first.
    suspend fun startLocal(hostId: HostId, vararg otherHostIds: HostId) {
      val filesystem = Filesystem(hostId, change { FilesystemEntity.new {} })
      (otherHostIds.toList() + hostId).forEach { registered[it] = filesystem }
    }
  }
}

private fun ProtocolPath.nio(): Path = Path(joinToString())

private fun attributes(path: Path, followLinks: Boolean): FileAttributes {
  val options = if (followLinks) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)
  val attributes = path.readAttributes<BasicFileAttributes>(*options)
  val type = when {
    attributes.isDirectory -> FileType.Directory
    attributes.isRegularFile -> FileType.Regular
    else -> FileType.Other
  }
  return FileAttributes(type, attributes.size())
}

private suspend fun <T> io(body: () -> T): RpcResult<T, IOError> = withContext(Dispatchers.IO) {
  try {
    RpcResult.Ok(body())
  }
  catch (e: FileAlreadyExistsException) {
    RpcResult.Err(IOError.FileAlreadyExists(e.file))
  }
  catch (e: NoSuchFileException) {
    RpcResult.Err(IOError.NotFound(e.file))
  }
  catch (e: IOException) {
    RpcResult.Err(IOError.Other(e.message ?: e.toString()))
  }
}
