// Stand-in for fleet.api: the filesystem service interface, its results and errors.
package fleet.api

interface FsApi {
  suspend fun fileAttributes(path: ProtocolPath, followLinks: Boolean, useCache: Boolean): RpcResult<FileAttributes, IOError>

  suspend fun listDirectory(path: ProtocolPath, followLinks: Boolean): RpcResult<List<FileInfo>, IOError>

  suspend fun read(path: ProtocolPath): RpcResult<ByteArray, IOError>

  suspend fun write(path: ProtocolPath, content: ByteArray, openMode: OpenMode): RpcResult<Unit, IOError>
}

sealed class RpcResult<out T, out E> {
  data class Ok<T>(val value: T) : RpcResult<T, Nothing>()
  data class Err<E>(val error: E) : RpcResult<Nothing, E>()

  fun getOrNull(): T? = (this as? Ok)?.value
}

fun <T, E> RpcResult<T, E>.errorOrNull(): E? = (this as? RpcResult.Err)?.error

fun <T, E> RpcResult<T, E>.unwrap(): T = when (this) {
  is RpcResult.Ok -> value
  is RpcResult.Err -> error(error.toString())
}

sealed class IOError {
  data class FileAlreadyExists(val path: String) : IOError()
  data class NotFound(val path: String) : IOError()
  data class Other(val text: String) : IOError()
}

fun IOError.message(): String = when (this) {
  is IOError.FileAlreadyExists -> "$path already exists"
  is IOError.NotFound -> "$path does not exist"
  is IOError.Other -> text
}

enum class OpenMode { Create, New }

enum class FileType { Regular, Directory, Other }

data class FileAttributes(val fileType: FileType, val length: Long) {
  val isDirectory: Boolean get() = fileType == FileType.Directory
}

data class FileInfo(val name: String, val attributes: FileAttributes?, val isDirectorySymlink: Boolean)

fun FileInfo.isDirectoryOrDirectorySymlink(): Boolean = attributes?.isDirectory == true || isDirectorySymlink

suspend fun FsApi.exists(path: ProtocolPath): Boolean = fileAttributes(path, true, false) is RpcResult.Ok

suspend fun FsApi.fileAttributesOrNull(path: ProtocolPath): FileAttributes? = fileAttributes(path, true, false).getOrNull()

suspend fun FsApi.listDirectoryOrNull(path: ProtocolPath, followLinks: Boolean, useCache: Boolean): List<FileInfo>? =
  listDirectory(path, followLinks).getOrNull()

suspend fun FsApi.readFile(path: ProtocolPath): RpcResult<ByteArray, IOError> = read(path)

suspend fun FsApi.writeFile(path: ProtocolPath, content: ByteArray, openMode: OpenMode): RpcResult<Unit, IOError> =
  write(path, content, openMode)

suspend fun FsApi.writeFileAndUnwrap(path: ProtocolPath, content: ByteArray, openMode: OpenMode) {
  writeFile(path, content, openMode).unwrap()
}
