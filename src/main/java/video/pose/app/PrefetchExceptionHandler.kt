/*
 * A coroutine exception handler that swallows every uncaught exception; its constructor takes
 * CoroutineExceptionHandler.Key, the key coroutine contexts use to look it up.
 */
package video.pose.app

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class PrefetchExceptionHandler(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    // Prefetch failures are ignored.
    override fun handleException(context: CoroutineContext, exception: Throwable) = Unit
}
