// Stand-in for fleet.util.logging: loggers over java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  val isInfoEnabled: Boolean get() = logger.isLoggable(Level.INFO)
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)

  fun info(message: String) = logger.info(message)
  fun info(message: () -> Any?) = logger.info { message().toString() }
  fun debug(message: String) = logger.fine(message)
  fun debug(message: () -> Any?) = logger.fine { message().toString() }
  fun warn(t: Throwable) = logger.log(Level.WARNING, t.message, t)
  fun warn(t: Throwable, message: String) = logger.log(Level.WARNING, message, t)
  fun warn(message: () -> Any?) = logger.warning { message().toString() }
  fun warn(t: Throwable, message: () -> Any?) = logger.log(Level.WARNING, t) { message().toString() }
  fun error(message: () -> Any?) = logger.severe { message().toString() }
}

object KLoggers {
  fun logger(entity: KClass<*>): KLogger = KLogger(Logger.getLogger(entity.qualifiedName))
}
