package video.pose.app.album

import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayRun

/**
 * A denial: one (reason, generation).
 */
data class LiveDenial(
    val reason: String,
    val generation: Long,
)

/** id -> checked generation. */
data class CheckedEpoch(val id: Long, val generation: Long)

/**
 * Decides who may read a run, and when. Every manifest page passes through here and is checked
 * for a denial both before and after the live window is opened.
 */
class AlbumAuthority private constructor(
    private val owner: String,
    private val process: String,
    private val budget: BudgetLedger,
    private val ownerCap: () -> Int,
    private val globalCap: () -> Int,
    private val albumOf: (ReplayRun) -> Long?,
    private val scope: CoroutineScope?,
) {
    /**
     * Grace tail in milliseconds for delay, so 10_000 is 10 s.
     */
    private val tail = 10_000L
    private val ledgerGate = Mutex()
    private val monitor = Any()
    private var denialNow: LiveDenial? = null
    private var epochFloor = 0L
    private val epochRail = HashMap<Long, Long>() // id -> checked generation
    private val serving = HashSet<String>()
    private val immutability = HashMap<String, Long>() // id -> last checked epoch
    private var autoHello = false
    private val liveGate = Mutex()
    private val live = HashMap<ReplayRun, Live>()

    private class Live(
        val generation: Long,
        var requests: Long = 0L,
        var outstanding: Int = 0,
        var job: Job? = null,
    )

    private val dao get() = appDatabase.albumDao()

    /**
     * One manifest page for [run]. The live window is opened before the page is handed out and
     * released afterwards, even when the caller is cancelled.
     */
    suspend fun sharedPage(run: ReplayRun, page: ReplayManifestPage): ReplayManifestResult {
        if (liveDenial(run) != null) return ReplayManifestResult.Unreachable("album_denied")
        if (!liveBegan(run)) return ReplayManifestResult.Unreachable("album_guard")
        // The try starts only after liveBegan succeeded, so each counted request gets exactly one
        // release. A refused begin incremented nothing.
        return try {
            val now = liveDenial(run)
            // Re-check: a denial that arrived while the window was being opened wins over the page.
            if (now != null) ReplayManifestResult.Unreachable("album_denied") else ReplayManifestResult.Page(page)
        } finally {
            // NonCancellable lets the decrement run even when the caller was cancelled. Without
            // it, taking liveGate would throw, the count would stay high, and no close would ever
            // be scheduled.
            withContext(NonCancellable) { liveDone(run) }
        }
    }

    private suspend fun liveBegan(run: ReplayRun): Boolean {
        liveGate.withLock {
            val state = live[run] ?: kotlin.run {
                // Fresh generation per window, from the monotonic clock.
                val armed = Live(-System.nanoTime())
                // Record the check before the window opens.
                try {
                    dao.noteCheck(
                        AlbumCheckRow(owner, armed.generation, process, run.owner, run.key.sessionId, run.key.runId),
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is not reported as a storage refusal.
                    throw e
                } catch (e: Exception) {
                    // Because run and withLock are inline, this returns from liveBegan itself and
                    // releases liveGate. No entry is stored, so the next request retries the
                    // write.
                    return false // storage failure = refuse
                }
                // The window exists only once the check row has been written.
                try {
                    live[run] = armed
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return false
                }
                armed
            }
            state.requests++
            state.outstanding++
            state.job?.cancel() // a new request abandons any pending close
            state.job = null
            return true
        }
    }

    private suspend fun liveDone(run: ReplayRun) {
        liveGate.withLock {
            // No entry means there is nothing to release.
            val state = live[run] ?: return
            state.outstanding--
            if (state.outstanding <= 0) {
                // Last request out: close the window after a grace tail unless a new request arrives first.
                val requests = state.requests
                state.job?.cancel()
                // The delay is in milliseconds, so the close runs about 10 s after the last
                // request leaves. The request count is taken as it stands now. With a null scope
                // no close is scheduled and the entry stays.
                state.job = scope?.launch { delay(tail); liveEnded(run, requests) }
            }
        }
    }

}
