/*
 * Fences frame work by four counters: invalidate bumps the requested epoch, and capture returns a
 * token only once the applied epoch has caught up with it, while current rejects that token after
 * any later request, apply or reset.
 */
package video.pose.app.ui.album

import java.util.concurrent.atomic.AtomicLong

/** Lock-free epoch fence for frame requests, applied frames and renderer resets. */
class ReviewFrameGate {
    private val requested = AtomicLong(0L); private val applied = AtomicLong(0L); private val ordered = AtomicLong(0L); private val resets = AtomicLong(0L)
    fun resetSerial(): Long = resets.get()
    fun requestedEpoch(): Long = requested.get()
    fun invalidate(): Long = requested.incrementAndGet()
    fun ordered(epoch: Long) = ordered.set(epoch)
    /**
     * A reset counts as applying whatever epoch was last ordered, so if that equals the requested
     * epoch, capture succeeds again at once.
     */
    fun rendererReset() { resets.incrementAndGet(); applied.set(ordered.get()) }
    fun applied(epoch: Long) = applied.set(epoch)
    fun capture(): Token? { val s = requested.get(); return if (s == applied.get()) Token(s, resets.get()) else null }
    fun current(token: Token) = token.epoch == requested.get() && token.epoch == applied.get() && token.reset == resets.get()
    data class Token(val epoch: Long, val reset: Long)
}
