/*
 * request() turns a storage decision into a cleanup run. OK clears the back-off, and FULL with a
 * known required size starts a run unless the back-off window is still open. freeNow() starts a
 * run regardless of back-off. Each run frees toward headroomBytes, records its outcome in last,
 * and calls after only when something was removed.
 */
package video.pose.app.media

import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import video.pose.core.media.StorageDecision
import video.pose.core.media.StorageVerdict

/**
 * Runs cache cleanup on the IO dispatcher, one run at a time, and backs off
 * for [retryAfterMs] after a cleanup that freed nothing.
 */
class RecordingRoom(
    private val scope: CoroutineScope,
    private val freeCaches: suspend (targetFreeBytes: Long) -> Int,
    private val after: () -> Unit,
    private val headroomBytes: Long = DEFAULT_HEADROOM_BYTES,
    private val retryAfterMs: Long = RETRY_AFTER_MS,
    private val nowMs: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // compareAndSet on this flag lets only one caller launch a run, so runs never overlap.
    private val running = AtomicBoolean(false)

    @Volatile
    private var idleAtMs: Long? = null

    @Volatile
    var last: String? = null
        private set

    fun request(decision: StorageDecision) {
        if (decision.verdict == StorageVerdict.OK) {
            idleAtMs = null
            return
        }
        if (
            decision.verdict != StorageVerdict.FULL ||
            decision.requiredMediaBytes == null
        ) {
            return
        }
        val idleSince = idleAtMs
        // With the default 300,000 ms, a run that freed nothing at time 1,000 blocks requests
        // until 301,000.
        if (idleSince != null && nowMs() - idleSince < retryAfterMs) return
        start()
    }

    fun freeNow() = start()

    private fun start() {
        if (!running.compareAndSet(false, true)) return
        scope.launch(Dispatchers.IO) {
            var removed = 0
            var failure: Throwable? = null
            try {
                removed = freeCaches(headroomBytes)
                last = if (removed > 0) "freed:$removed" else "nothing_freed"
            } catch (cancelled: CancellationException) {
                failure = cancelled
            } catch (_: Exception) {
                last = "failed"
            } catch (lifecycle: Throwable) {
                failure = lifecycle
            }
            if (failure != null) {
                if (removed <= 0) idleAtMs = nowMs() else idleAtMs = null
                running.set(false)
                throw failure
            }
            // The back-off timer starts only when nothing was removed, including after a failed
            // run.
            idleAtMs = if (removed > 0) null else nowMs()
            running.set(false)
            // runCatching keeps a throwing callback from failing the coroutine after running has
            // already been cleared.
            if (removed > 0) runCatching(after)
        }
    }

    companion object {
        /**
         * 4 shl 30 is 4,294,967,296 bytes.
         */
        const val DEFAULT_HEADROOM_BYTES = 4L shl 30
        const val RETRY_AFTER_MS = 5 * 60_000L
    }
}
