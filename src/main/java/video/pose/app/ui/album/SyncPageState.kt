package video.pose.app.ui.album

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import video.pose.app.album.ReadyReport

/**
 * One album page's mutable sync state. Snapshot-backed properties drive
 * recomposition; plain fields mutate silently.
 */
class SyncPageState {
    /** Presentation clock tick. */
    var tick by mutableIntStateOf(0)

    /** Arming time in ms, or null when not armed. */
    var armAtMs by mutableStateOf<Long?>(null)

    /** A user seek gesture is in flight. */
    var userSeek by mutableStateOf(false)
    var userSpeed by mutableStateOf(false)

    /** This device's latest ready report. */
    var ownLoad by mutableStateOf<ReadyReport?>(null)

    /** The latched epoch and when it was latched; see [holding]. */
    var holdEpoch: Long? = null
    var holdAtMs = 0L
    /**
     * hold(null) makes holding false for every epoch, since holding takes a non-null epoch.
     * Elapsed realtime is unaffected by wall-clock changes.
     */
    fun hold(epoch: Long?) {
        holdEpoch = epoch
        holdAtMs = SystemClock.elapsedRealtime()
    }

    /** True while [epoch] is the latched one and was latched less than 3 s ago. */
    fun holding(epoch: Long) =
        holdEpoch == epoch && SystemClock.elapsedRealtime() - holdAtMs < 3_000

    var streamedNow = false

    // True once suppression has held continuously for at least 1 s; a false
    // input resets the clock.
    private var suppressedAt: Long? = null
    fun sustained(suppressed: Boolean): Boolean {
        if (!suppressed) {
            suppressedAt = null
            return false
        }
        val now = SystemClock.elapsedRealtime()
        // The first suppressed call only stamps the start and returns false.
        val since = suppressedAt ?: now.also { suppressedAt = it }
        return now - since >= 1_000
    }

    // Logs a line once, skipping repeats of the previous line.
    private var lastLine: String? = null
    fun note(line: String) {
        // Only consecutive repeats are skipped: A, B, A logs all three lines.
        if (line == lastLine) return
        lastLine = line
        // runCatching keeps a logging failure from reaching the caller.
        runCatching { Log.i("PoseWatch", line) }
    }
}
