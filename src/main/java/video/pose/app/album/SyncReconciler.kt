package video.pose.app.album

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Compares the remote sync summary with the local cursors and resets and
 * pokes the engines that have drifted from it.
 *
 * - [request] starts a pass right away once the quiet gate ([quiet]) is open.
 * - [foreground] starts a pass only if the last one is at least
 *   [DAMPING_MS] old.
 *
 * Corrective actions per engine are damped by [allowed]. Two passes never
 * overlap: `running` guards the loop, and a request that arrives while a
 * pass is in flight is kept in [owed] and run afterwards.
 */
internal class SyncReconciler(
    private val remote: SyncSummaryRemote,
    private val local: ReconcileLocal,
    private val scope: CoroutineScope,
    private val quiet: () -> Boolean = { true },
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    companion object {
        const val DAMPING_MS = 30L * 60L * 1000L

        /** Largest walk lag tolerated before the runs are refreshed. */
        const val WALK_LAG = 3L
    }

    /** Channel of a request that arrived while a pass was running; null when none was named. */
    private class Owed(val channel: String?)

    private val running = AtomicBoolean(false)
    private val owed = AtomicReference<Owed?>()
    private val lastAction = HashMap<String, Long>()

    // Starts at half of Long.MIN_VALUE so the first foreground() passes the damping check, while
    // nowMs() minus it still cannot overflow the way subtracting Long.MIN_VALUE would.
    @Volatile
    private var lastReconcileMs = Long.MIN_VALUE / 2

    fun request(channel: String?) {
        launch(channel)
    }

    fun foreground(channel: String?) {
        if (nowMs() - lastReconcileMs >= DAMPING_MS) launch(channel)
    }

    private fun launch(channel: String?) {
        // A closed gate drops the request outright; it is not kept as owed.
        if (!quiet()) return
        if (!running.compareAndSet(false, true)) {
            // Only the latest request is kept; an earlier owed one is overwritten.
            owed.set(Owed(channel))
            return
        }
        scope.launch {
            var currentChannel: String? = channel
            try {
                do {
                    // A failing pass is ignored; cancellation still propagates.
                    try {
                        reconcile(currentChannel)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                    }
                    // The loop goes on only while an owed request is waiting.
                    val next = owed.getAndSet(null) ?: break
                    currentChannel = next.channel
                } while (quiet())
            } finally {
                // Cleared in finally so a cancelled pass does not block later launches.
                running.set(false)
                owed.getAndSet(null)?.let { launch(it.channel) }
            }
        }
    }

    suspend fun reconcile(channel: String?) {
        if (!quiet()) return
        // Stamped before the summary fetch, so a pass whose summary is null or fails still holds
        // foreground() off for DAMPING_MS.
        lastReconcileMs = nowMs()
        val s = remote.summary(channel) ?: return
        val chan = channel
        // The library is checked only when the summary is scoped to the requested channel.
        if (chan != null && s.libraryScope == chan) {
            val lseq = s.librarySeq
            if (lseq != null) {
                val lc = local.libraryCursor(chan)
                if (lc != null) {
                    // A cursor past the summary's seq, or an equal one whose folder/member
                    // counts differ from the summary's, gets the library reset.
                    val drift = s.folders != null && s.members != null &&
                        local.libraryCounts(chan) != (s.folders to s.members)
                    if ((lc > lseq || (lc == lseq && drift)) && allowed("library:$chan")) {
                        local.resetLibrary(chan)
                        local.pokeLibrary()
                    }
                }
            }
        }
        marks(s)
        metadata(s)
        runs(s)
    }

    /** Runs have no cursor; they are refreshed when none are present despite a positive count, or when the walk lags too far. */
    private suspend fun runs(s: SyncSummary) {
        val count = s.runCount ?: return
        // A lag of exactly WALK_LAG is still tolerated.
        val stuck = (count > 0 && local.runsEmpty()) || local.walkLag() > WALK_LAG
        if (stuck && allowed("runs")) local.refreshRuns()
    }

    private suspend fun marks(s: SyncSummary) {
        val head = s.marksHead ?: return
        val mc = local.marksCursor() ?: return
        // Only a cursor ahead of the head is reset; one behind is still catching up.
        if (mc > head && allowed("marks")) {
            local.resetMarks()
            local.pokeMarks()
        }
    }

    private suspend fun metadata(s: SyncSummary) {
        val head = s.metadataHead ?: return
        val dc = local.metadataCursor() ?: return
        if (dc > head && allowed("metadata")) {
            local.resetMetadata()
            local.pokeMetadata()
        }
    }

    private fun allowed(engine: String): Boolean {
        val now = nowMs()
        val last = lastAction[engine]
        // An action at 0 blocks that engine until 1,800,000 ms; the damping is per key, so
        // "library:a" and "library:b" are independent.
        if (last != null && now - last < DAMPING_MS) return false
        lastAction[engine] = now
        return true
    }

}
