/*
 * Reads Dispatchers.Main on each access; that requires the Android main-looper dispatcher on the
 * classpath.
 */
package t3

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

/** The main-thread dispatcher. */
object DispatcherHolder {
    val dispatcher: MainCoroutineDispatcher get() = Dispatchers.Main
}
