package video.pose.app.control

import kotlinx.coroutines.Deferred

/**
 * Awaits the close work and returns its result.
 */
internal class AwaitCloseResult(private val work: Deferred<Boolean>) {
    /**
     * Rethrows the close work's failure or cancellation instead of returning false.
     */
    suspend operator fun invoke(): Boolean = work.await()
}
