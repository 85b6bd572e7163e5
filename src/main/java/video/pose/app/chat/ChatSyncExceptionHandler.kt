/*
 * Sits in a coroutine context under the CoroutineExceptionHandler key and turns each uncaught
 * exception into one report line through ChatSync.report.
 */
package video.pose.app.chat

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

// Reports any exception that escapes the sync coroutines.
internal class ChatSyncExceptionHandler(
    private val sync: ChatSync,
) : CoroutineExceptionHandler,
    AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        // Uses "no message" when the exception's message is null, so the line never ends in
        // "null".
        sync.report(
            "event=chat uncaught ${exception.javaClass.simpleName}: ${exception.message ?: "no message"}",
        )
    }
}
