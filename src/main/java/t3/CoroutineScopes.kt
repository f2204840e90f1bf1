/*
 * Cancelling the returned scope cancels every coroutine launched in it, because the factory adds a
 * Job when the context lacks one.
 */
package t3

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

/** CoroutineScope(context): a scope with its own Job, running on the given context. */
object CoroutineScopes {
    fun scopeOf(context: CoroutineContext): CoroutineScope = CoroutineScope(context)
}
