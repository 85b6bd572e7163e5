/*
 * Runs reconcile in a coroutine on the given scope each time request is called, folding requests
 * made during a run into one later run.
 */
package video.pose.app.command

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class PairingReconciliationWake(
    scope: CoroutineScope,
    reconcile: suspend () -> Unit,
) {
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val worker: Job = scope.launch {
        try {
            for (signal in wake) {
                try {
                    reconcile()
                } catch (cancellation: CancellationException) {
                    // Rethrown so that cancelling the scope ends the loop rather than being
                    // swallowed as a failed run.
                    throw cancellation
                } catch (_: Exception) {
                    // A failed reconciliation must not stop the wake loop.
                }
            }
        } finally {
            wake.close()
        }
    }

    /**
     * Returns false once the worker has ended and its finally block has closed the channel.
     */
    fun request(): Boolean = worker.isActive && wake.trySend(Unit).isSuccess
}
