package video.pose.app.chat

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatComposer(
    private val store: ChatStore,
    private val scope: CoroutineScope,
) {
    private val drains = ConcurrentHashMap<String, Drain>()
    private val clipPolicy = ConcurrentHashMap<String, Boolean>()

    /** Per-group drain state: the running job and the flags it shares with [drainLoop]. */
    private class Drain(val group: String) {
        var job: Job? = null
        var stopping = false
        @Volatile var fresh = false
    }

    /** Refreshes the pending state, schedules a drain for every stored pending send, waits for
     *  all drains to finish and refreshes the pending state again. */
    suspend fun recoverPending() {
        refreshPending()
        val pending = store.pendingSends()
        pending.forEach { row ->
            clipPolicy.putIfAbsent(row.id, false)
            scheduleDrain(row.groupId, fresh = false)
        }
        awaitIdle()
        refreshPending()
    }

    /** Joins drain jobs until no drain has a job left, including drains started meanwhile. */
    internal suspend fun awaitIdle() {
        // Repeats because drains may be scheduled during the joins; ends only once every drain has
        // a null job.
        do {
            // Snapshot the jobs under the lock, then join outside it, so drains can still be
            // scheduled while waiting.
            val jobs = synchronized(drains) { drains.values.mapNotNull { it.job } }
            jobs.forEach { it.join() }
        } while (synchronized(drains) { drains.values.any { it.job != null } })
    }

    /** Starts a drain job for [group] if none is running; otherwise keeps the running one going. */
    private fun scheduleDrain(group: String, fresh: Boolean = false) {
        synchronized(drains) {
            val drain = drains.computeIfAbsent(group) { Drain(group) }
            if (drain.job == null) {
                // LAZY start lets the job be stored in drain.job before drainLoop can run, all
                // while holding the lock.
                drain.job = scope.launch(start = CoroutineStart.LAZY) { drainLoop(drain, group) }
                drain.job?.start()
            } else {
                if (fresh) drain.fresh = true
                // Done under the lock so the running drain sees it before deciding to stop.
                drain.stopping = false
            }
        }
    }
}
