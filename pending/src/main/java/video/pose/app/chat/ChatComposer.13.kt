package video.pose.app.chat

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class ChatComposer(
    private val store: ChatStore,
    private val sendRetryDelayMs: Long,
    // Sink for the composer's event lines.
    internal val report: (String) -> Unit,
    /** Reads every pending-send row; each drain pass folds to this read. */
    private val pendingRead: suspend () -> List<ChatPendingSendRow>,
) {
    /**
     * Per-group drain slot for the outbound path.
     */
    private class Drain(val group: String) {
        var job: Job? = null

        /**
         * Dekker's flag: raised by [drainLoop] under [drains]' monitor once it has read no
         * sendable row for its group. The loop then re-reads the pending store once and
         * unlinks the slot only if no row raced in, the flag is still up and no [fresh]
         * promise arrived; otherwise it lowers the flag and keeps draining.
         */
        var stopping = false

        /**
         * Set when a connect promises to replay pending sends. [drainLoop] consumes the
         * flag and clears its in-memory skip set; a raised flag also keeps the slot from
         * unlinking at its exit check.
         */
        @Volatile var fresh: Boolean = false
    }

    /** Group -> the live outbound drain slot (see [Drain]). Locked by itself. */
    private val drains = java.util.concurrent.ConcurrentHashMap<String, Drain>()

    /** Row id -> whether its next send attempt may clip; consumed by that attempt. */
    private val clipPolicy = ConcurrentHashMap<String, Boolean>()

    /**
     * Runs until the group has no sendable row, a store read fails, or the job is cancelled; the
     * skip set lives only for this call.
     */
    private suspend fun drainLoop(slot: Drain, group: String) {
        // Rows that did not settle are skipped only for this slot; they stay in the store
        // for a later drain.
        val backoffSkips = HashSet<String>()
        try {
            while (true) {
                // A connect promised a replay: forget this slot's skips, never touching the store.
                if (slot.fresh) {
                    slot.fresh = false
                    backoffSkips.clear()
                }
                val rows =
                    try {
                        pendingRead()
                    } catch (t: Throwable) {
                        if (t is kotlinx.coroutines.CancellationException) throw t
                        // A store-read failure tears this slot down (see the finally below).
                        report("event=chat send read failed group=$group ${describe(t)}")
                        return
                    }
                // Only the first sendable row of this group is taken per pass; rows of other
                // groups are ignored.
                val not = rows.firstOrNull { row -> row.groupId == group && row.id !in backoffSkips }
                if (not == null) {
                    // Exit protocol: raise the flag, re-read the store once, then decide under the
                    // monitor. A row that raced in or a fresh promise keeps the slot draining.
                    synchronized(drains) { slot.stopping = true }
                    val changed =
                        try {
                            pendingRead().any { row ->
                                row.groupId == group && row.id !in backoffSkips
                            }
                        } catch (t: Throwable) {
                            if (t is kotlinx.coroutines.CancellationException) throw t
                            report("event=chat send read failed group=$group ${describe(t)}")
                            // A failed re-read counts as no change, so the slot may still unlink
                            // if the flag is up and no fresh promise arrived.
                            false
                        }
                    val exit =
                        synchronized(drains) {
                            if (!changed && slot.stopping && !slot.fresh) {
                                // The job is cleared under the same monitor as the unlink, so the
                                // slot is never left registered without a running loop or unlinked
                                // with a stale job.
                                slot.job = null
                                drains.remove(group, slot)
                                true
                            } else {
                                slot.stopping = false
                                false
                            }
                        }
                    if (exit) return
                    // Restarting the pass rechecks fresh before the next read.
                    continue
                }
                val settled =
                    try {
                        attemptPending(not.id)
                    } catch (t: Throwable) {
                        if (t is kotlinx.coroutines.CancellationException) throw t
                        report("event=chat send attempt failed id=${not.id} ${describe(t)}")
                        false
                    }
                // A row that did not settle remains stored; skip it only for this slot so other
                // queued rows can still go.
                if (!settled) backoffSkips.add(not.id)
            }
        } finally {
            // Identity-checked unlink: a replacement slot registered for the group stays.
            synchronized(drains) { if (drains.remove(group, slot)) slot.stopping = false }
        }
    }

    /**
     * Tries [completePending] up to three times, then reports the failure and counts the row
     * as settled once the store no longer holds it.
     */
    private suspend fun attemptPending(id: String): Boolean {
        var failure: Throwable? = null
        var attempts = 0
        while (attempts < 3) {
            attempts++
            try {
                // The clip policy is removed on the first attempt, so retries send with false: an
                // entry of true that fails once is retried as false.
                return completePending(id, clipPolicy.remove(id) ?: false)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                failure = t
                // No delay follows the last attempt, so three failures wait twice, e.g. 2 × 500 ms
                // = 1 s when sendRetryDelayMs is 500.
                if (attempts < 3) delay(sendRetryDelayMs)
            }
        }
        report(
            "event=chat send failed id=$id attempts=$attempts " +
                describe(failure ?: IllegalStateException("unknown"))
        )
        // A row the store no longer holds counts as settled even after three failures; one still
        // held returns false and is skipped by the caller.
        return store.pendingSend(id) == null
    }
}
