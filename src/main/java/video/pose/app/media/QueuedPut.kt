/*
 * Wraps a PUT call in a Runnable so a queue can run it.
 */
package video.pose.app.media

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred

import video.pose.core.cloud.OriginalPutResult

/** Runs a queued PUT at most once, completing [finished] with its outcome. */
internal class QueuedPut(
    private val slot: AtomicReference<CosPutCall?>,
    private val finished: CompletableDeferred<OriginalPutResult>,
    private val outcome: (CosPutCall) -> OriginalPutResult,
) : Runnable {
    override fun run() {
        // getAndSet(null) claims the call atomically. A second run, or a run after the slot was
        // cleared, returns without touching finished.
        val call = slot.getAndSet(null) ?: return
        try {
            finished.complete(outcome(call))
        } catch (fatal: Throwable) {
            finished.completeExceptionally(fatal)
        }
    }
}
