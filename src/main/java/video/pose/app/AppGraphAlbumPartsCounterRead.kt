/*
 * Exposes an AtomicLong's current value as a no-argument function, built as a bound reference to
 * its get method.
 */
package video.pose.app

import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppGraphAlbumPartsCounterRead(receiver: AtomicLong) :
    FunctionReferenceImpl(0, receiver, AtomicLong::class.java, "get", "get()J", 0),
    Function0<Any?> {
    /**
     * Each call reads the counter again, so callers see later increments.
     */
    override fun invoke(): Long = (receiver as AtomicLong).get()
}
