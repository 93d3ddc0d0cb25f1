// Stand-in for fleet.api: watching the local disk through java.nio's WatchService.
package fleet.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.util.concurrent.TimeUnit
import kotlin.io.path.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

interface WatchApi

sealed class FsEvent {
  data class Changed(val path: ProtocolPath) : FsEvent()
  data class Deleted(val path: ProtocolPath) : FsEvent()
}

// A directory reports its children (those already there first); a regular file reports its own modifications.
fun WatchApi.watch(path: ProtocolPath): Flow<FsEvent> = flow {
  val target = Path(path.joinToString())
  val isDirectory = target.isDirectory()
  val directory = if (isDirectory) target else target.parent
  FileSystems.getDefault().newWatchService().use { service ->
    directory.register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE)
    if (isDirectory) target.listDirectoryEntries().forEach { emit(FsEvent.Changed(path.child(it.fileName.toString()))) }
    while (true) {
      currentCoroutineContext().ensureActive()
      val key = service.poll(100, TimeUnit.MILLISECONDS) ?: continue
      for (event in key.pollEvents()) {
        val name = (event.context() as? Path ?: continue).toString()
        when {
          isDirectory -> emit(if (event.kind() == ENTRY_DELETE) FsEvent.Deleted(path.child(name)) else FsEvent.Changed(path.child(name)))
          name == path.name && event.kind() == ENTRY_MODIFY -> emit(FsEvent.Changed(path))
        }
      }
      key.reset()
    }
  }
}.flowOn(Dispatchers.IO)
