package video.pose.app.album

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Tracks recent byte movement for clips and publishes smoothed speeds.
 *
 * @param sampleMs publishing interval
 * @param windowMs minimum averaging window
 */
internal class ClipTransferSpeeds(
    private val scope: CoroutineScope,
    private val elapsedMs: () -> Long = SystemClock::elapsedRealtime,
    private val sampleMs: Long = SAMPLE_MS,
    private val windowMs: Long = WINDOW_MS,
) {
    private val totals = ConcurrentHashMap<ClipKey, AtomicLong>()
    private val moves = ConcurrentHashMap<ClipKey, ConcurrentLinkedDeque<Move>>()
    private val _speeds = MutableStateFlow<Map<ClipKey, Long>>(emptyMap())
    val speeds: StateFlow<Map<ClipKey, Long>> = _speeds.asStateFlow()

    @Volatile private var shown = false
    private var ticker: Job? = null

    /** Total bytes recorded for [clip]. */
    fun counter(clip: ClipKey): Long = totals[clip]?.get() ?: 0L

    /** Adds one byte delta. */
    fun transferred(clip: ClipKey, bytes: Long, durationMs: Long = 0) {
        if (bytes <= 0) return
        totals.computeIfAbsent(clip) { AtomicLong() }.addAndGet(bytes)
        // Totals always grow, but samples are kept only while shown, so hidden transfers never
        // feed a speed.
        if (!shown) return
        moves.compute(clip) { _, existing ->
            (existing ?: ConcurrentLinkedDeque()).also { moves ->
                moves.addLast(Move(elapsedMs(), bytes, durationMs))
                moves.prune(elapsedMs() - idleWindow(moves))
            }
        }
        startTicker()
    }

    /** Starts or stops publishing; hiding clears samples and speeds. */
    @Synchronized
    fun visible(on: Boolean) {
        if (on == shown) return
        shown = on
        if (on) {
            if (moves.values.any { it.isNotEmpty() }) startTicker()
        } else {
            ticker?.cancel()
            ticker = null
            moves.clear()
            _speeds.value = emptyMap()
        }
    }

    /** Starts one publication loop while it is still allowed to run. */
    @Synchronized private fun startTicker() {
        if (!shown || ticker?.isActive == true) return
        ticker?.cancel()
        ticker = scope.launch {
            try { sampleLoop() }
            finally { synchronized(this@ClipTransferSpeeds) { if (ticker == coroutineContext[Job]) {
                ticker = null
                // Restarts if moves arrived after the last pass found nothing and returned.
                if (shown && moves.values.any { it.isNotEmpty() }) startTicker()
            } } }
        }
    }

    /** Publishes a window-smoothed rate for each active clip. */
    private suspend fun sampleLoop() {
        if (!shown) return
        delay(sampleMs)
        while (true) {
            val now = elapsedMs()
            val next = linkedMapOf<ClipKey, Long>()
            for (clip in moves.keys) {
                moves.computeIfPresent(clip) { _, active ->
                    val window = idleWindow(active)
                    // The window follows the newest move, e.g. durationMs 4000 gives 5000, while
                    // 1000 gives 2000 raised to 3000.
                    active.prune(now - window)
                    var bytes = 0L
                    for (move in active) bytes += move.bytes
                    if (bytes > 0L) {
                        // Bytes per second over the whole window, e.g. 600_000 bytes in 3_000 ms
                        // gives 200_000. Divides by the window, not the span actually seen, so the
                        // speed ramps up at first.
                        next[clip] = 1_000L * bytes / window
                        active
                    } else {
                        // Returning null removes the clip from moves, so it drops out of the next
                        // publication.
                        null
                    }
                }
            }
            publish(next)
            // An empty pass ends the loop and publishes an empty map first.
            if (next.isEmpty()) return
            if (!shown) return
            delay(sampleMs)
        }
    }

    /** Widens the window to cover the last movement's duration plus a margin. */
    private fun idleWindow(moves: ConcurrentLinkedDeque<Move>): Long =
        moves.peekLast()?.durationMs?.takeIf { it > 0 }?.plus(PIECE_MARGIN_MS)?.coerceAtLeast(windowMs) ?: windowMs

    /** Removes movement samples at or before [cutoff]. */
    private fun ConcurrentLinkedDeque<Move>.prune(cutoff: Long) {
        while (peekFirst()?.at?.let { it <= cutoff } == true) pollFirst()
    }

    /** Publishes only while visibility has not been closed during the sampling pass. */
    @Synchronized private fun publish(next: Map<ClipKey, Long>) { if (shown) _speeds.value = next }

    /** One byte increase recorded at [at]. */
    private class Move(val at: Long, val bytes: Long, val durationMs: Long)

    companion object {
        const val SAMPLE_MS = 1_000L
        const val WINDOW_MS = 3_000L
        const val PIECE_MARGIN_MS = 1_000L
    }
}
