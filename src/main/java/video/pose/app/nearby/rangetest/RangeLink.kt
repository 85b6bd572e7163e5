package video.pose.app.nearby.rangetest

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Byte pipe the range test runs over.
 */
interface RangeLink {
    val carrier: String
    /** Open = exchange Hellos; the [verify] reason becomes the refusal. */
    suspend fun open(hello: RangeWire.Hello,
                     verify: (RangeWire.Hello) -> String?,
                     timeoutMs: Long = 5000): String?
    suspend fun send(frame: ByteArray): Boolean
    suspend fun receive(timeoutMs: Long): ByteArray?
    fun snapshot(): LinkSnapshot
    /** Time of the last arrival on this link; null = carrier that does not track it. */
    val lastArrivalMs: Long? get() = null
    /** Status of the platform disconnect that last ended this link; null = carrier that does
     *  not report it. */
    val lastDisconnectStatus: Int? get() = null
    /** Last platform cleanup that did not complete cleanly; null by default. */
    val cleanupFailure: String? get() = null
    /**
     * retire defaults to close, so transports without platform sessions release through close
     * alone. Both suspend, so callers must be in a coroutine.
     */
    suspend fun close()
    /** Drains the link and returns a count; 0 for transports with nothing to drain. */
    fun drain(): Int = 0
    /** Ordered release for platform sessions. Default just closes. */
    suspend fun retire() { close() }
}

/** Send [frame] or give up after [timeoutMs]. When the deadline passes first, [onDeadline] runs and the link is closed by a watchdog on [RangeCleanup.scope]; a failed send yields `false`. */
suspend fun RangeLink.sendWithin(frame: ByteArray, timeoutMs: Long, onDeadline: () -> Unit = {}): Boolean {
    if (timeoutMs <= 0) return false
    // The watchdog closes the link on deadline; it is cancelled as soon as the send ends.
    val watchdog = RangeCleanup.scope.launch { delay(timeoutMs); runCatching { onDeadline() }; runCatching { close() } }
    return try { send(frame) } catch (e: CancellationException) { throw e } catch (_: Exception) { false } finally { watchdog.cancel() }
}
