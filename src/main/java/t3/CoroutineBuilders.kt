/*
 * Starts block in scope with the given context, unless the 1 bit of defaults is set or the context
 * is null. With defaults 1 and Dispatchers.IO, or with a null context, the block runs on the
 * scope's own context; with defaults 0 and Dispatchers.Main it runs on Main. start is never
 * passed, so it is always CoroutineStart.DEFAULT.
 */
package t3

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * launch in the form the compiled callers use: the context, then the block, then the mask of the
 * arguments left at their defaults (bit 1: context, bit 2: start).
 */
object CoroutineBuilders {
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit, defaults: Int): Job =
        scope.launch(if (defaults and 1 != 0 || context == null) EmptyCoroutineContext else context, block = block)
}
