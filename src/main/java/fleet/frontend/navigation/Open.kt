/*
 * Holds a suspending function that, run in a coroutine scope, opens a value as a View or returns
 * null.
 */
package fleet.frontend.navigation

import kotlinx.coroutines.CoroutineScope

internal sealed class Open<T> {
  internal abstract val open: suspend CoroutineScope.(T) -> View<T>?

  data class Impl<T>(
    override val open: suspend CoroutineScope.(T) -> View<T>?,
  ) : Open<T>()
}
