/*
 * Acts as a coroutine exception handler that keeps only the simple class name of an uncaught
 * failure on the controller.
 */
package video.pose.app.nearby.rangetest

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class FailureHandler(private val controller: RangeTestController) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Each failure overwrites the last, and an anonymous exception class gives an empty name.
        controller.lastFailure = exception.javaClass.simpleName
    }
}
