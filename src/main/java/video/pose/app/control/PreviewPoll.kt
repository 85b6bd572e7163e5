package video.pose.app.control

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * The preview controller's poll: runs passes spaced by [previewPollMs], and can be woken early
 * through [wake]. [owed] and [activity] may be set from other threads.
 */
class PreviewPoll(private val nowMs: () -> Long) {

    /** When activity was last reported, or null if never. */
    @Volatile
    private var activityAtMs: Long? = null

    /** Whether a deferred close is owed; while set, the poll keeps the fast interval. */
    @Volatile
    var owed: Boolean = false

    /**
     * Conflated, so several wakes before the loop next receives collapse into one early pass.
     */
    private val wakes = Channel<Unit>(Channel.CONFLATED)

    /** Activity arrived: the poll runs on the fast interval for a while. */
    fun activity() {
        activityAtMs = nowMs()
    }

    /** Cuts the current wait short so the next pass runs now. */
    fun wake() {
        // trySend never suspends, so callers on any thread return at once.
        wakes.trySend(Unit)
    }

    /**
     * One pass per roughly [previewPollMs] while [usable]; while not usable, no pass runs and the
     * loop waits for [wake]. Returns once [closed]. Cancellation of [pass] propagates.
     */
    suspend fun run(closed: () -> Boolean, usable: () -> Boolean, pass: suspend () -> Unit) {
        while (!closed()) {
            val live = usable()
            if (live) {
                try {
                    pass()
                } catch (cancelled: CancellationException) {
                    // Rethrown first because CancellationException is an Exception and would
                    // otherwise be swallowed below.
                    throw cancelled
                } catch (_: Exception) {
                    // a pass that throws ends like a pass that dropped: the interval still spaces
                    // the retry, so a throwing pass cannot spin.
                }
            }
            // Not usable means no timeout: the loop blocks until a wake, and closed is checked
            // again only after one. Owed false with activity 30_000 ms ago waits 1_000 ms; 70_000
            // ms ago waits 5_000 ms.
            val waitMs = if (live) previewPollMs(owed, activityAtMs, nowMs()) else null
            if (waitMs == null) wakes.receive() else withTimeoutOrNull(waitMs) { wakes.receive() }
        }
    }
}
