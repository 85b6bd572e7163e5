package video.pose.app.chat

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Uncaught-exception handler for the controller scope: reports the exception
 * type and message through the composer's report sink.
 */
class ChatComposerExceptionHandler(
    private val composer: ChatComposer,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    /**
     * This is keyed as CoroutineExceptionHandler, so adding it to a context replaces any handler
     * already under that key.
     */
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        // A null message prints as "no message", so the report always has text after the colon.
        composer.report("event=chat uncaught ${exception.javaClass.simpleName}: ${exception.message ?: "no message"}")
    }
}
