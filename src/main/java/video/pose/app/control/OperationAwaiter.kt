package video.pose.app.control

import kotlinx.coroutines.Deferred

/**
 * Awaits the operation's work and reports completion.
 */
internal class OperationAwaiter(private val work: Deferred<Unit>) {
    suspend operator fun invoke(): Boolean {
        // A failed work rethrows here, so false is never returned.
        work.await()
        return true
    }
}
