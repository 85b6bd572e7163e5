package video.pose.app.chat

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Last resort for the chat scope: reports any uncaught exception with
 * its class name and message.
 */
class ChatUncaughtHandler(private val graph: ChatGraph) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        // A null message becomes "no message", so the report line always carries text after the
        // class name.
        graph.report(
            "event=chat uncaught " +
                "${exception.javaClass.simpleName}: ${exception.message ?: "no message"}",
        )
    }
}
