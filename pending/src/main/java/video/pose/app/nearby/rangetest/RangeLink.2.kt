package video.pose.app.nearby.rangetest

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Send [frame] or give up after [timeoutMs]. When the deadline passes first, [onDeadline] runs and the link is closed by a watchdog on [RangeCleanup.scope]; a failed send yields `false`. */
suspend fun RangeLink.sendWithin(frame: ByteArray, timeoutMs: Long, onDeadline: () -> Unit = {}): Boolean {
    if (timeoutMs <= 0) return false
    // The watchdog closes the link on deadline; it is cancelled as soon as the send ends.
    val watchdog = RangeCleanup.scope.launch { delay(timeoutMs); runCatching { onDeadline() }; runCatching { close() } }
    return try { send(frame) } catch (e: CancellationException) { throw e } catch (_: Exception) { false } finally { watchdog.cancel() }
}
