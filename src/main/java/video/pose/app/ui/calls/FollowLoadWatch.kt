package video.pose.app.ui.calls

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import video.pose.app.album.Copy

/**
 * Follow-load stall bookkeeping: watches a target's load and reports it as [stalled] when it makes no
 * progress.
 *
 * @param now the clock, in milliseconds.
 */
class FollowLoadWatch(private val now: () -> Long = { SystemClock.elapsedRealtime() }) {
    private var target: Any? = null
    private var mark: String? = null
    private var since = 0L
    private var asked = false
    private var bytes = 0L

    /** Bumps on every [reset]. */
    var nonce by mutableStateOf(0)
        private set

    var stalled: Boolean = false
        private set

    /**
     * Re-times the watch for a new target or mark and returns the new mark. Observing the same target
     * with the same mark is a no-op and returns null.
     */
    fun observe(target: Any?, copy: Copy?): String? {
        val value = followMark(copy)
        // Observing the same target and mark again leaves since untouched, so repeated
        // observations never postpone a stall.
        if (target == this.target && value == mark) return null
        if (target != this.target) {
            // A different target drops the byte baseline: progress readings of two targets are incomparable.
            bytes = 0L
        }
        this.target = target
        mark = value
        since = now()
        // A new mark also gets a fresh retry before it can stall.
        asked = false
        stalled = false
        return value
    }

    /**
     * Waits in 30-second bounds. A bound with progress ([moved] changed) or with [queued] media re-arms;
     * the first bound without either asks again through [retry], the second marks the watch [stalled].
     */
    suspend fun await(retry: () -> Unit, log: (String) -> Unit, moved: () -> Long = { 0L }, queued: () -> Boolean = { false }) {
        while (!stalled) {
            // For example, since = 10_000 and now = 25_000 sleeps 15_000 ms, then recomputes,
            // because observe may have re-armed since meanwhile.
            val left = since + FOLLOW_STALL_MS - now()
            if (left > 0) {
                delay(left)
                continue
            }
            val total = moved()
            // On the first check after a target change, bytes is 0, so any nonzero total counts as
            // progress.
            if (total != bytes || queued()) {
                bytes = total
                // Re-arm from now, not from the last progress.
                since = now()
                continue
            }
            if (!asked) {
                asked = true
                // The retry gets its own full 30-second bound.
                since = now()
                log("stalled ask=again")
                retry()
            } else {
                stalled = true
                log("stalled failed")
            }
        }
    }

    /** Clears the watch and bumps [nonce]. */
    fun reset() {
        // since and asked are left as they are; the next observe resets them, because after this
        // any target differs from null.
        forget()
        // nonce is Compose state, so composables that read it recompose on every reset.
        nonce++
    }

    /** Clears the target, mark, stall flag and byte baseline. */
    fun forget() {
        target = null
        mark = null
        stalled = false
        bytes = 0L
    }
}

/** A short log mark for [copy]. */
internal fun followMark(copy: Copy?): String = when (copy) {
    null -> "unlisted"
    Copy.None -> "none"
    is Copy.Downloading -> "downloading ${copy.doneParts}/${copy.totalParts ?: "?"}"
    Copy.Offline -> "offline"
    is Copy.Unavailable -> "unavailable ${copy.why}"
}
