package video.pose.app.control

import kotlinx.coroutines.Deferred

/**
 * Close's release step: waits for pending work, fences and logs out the current SDK, then releases it.
 * Without an SDK the release counts as done only if the factory was never evaluated. A done release
 * publishes CLOSED; any failure yields false.
 */
internal class CloseReleaseStep(private val pending: Deferred<Unit>?, private val owner: RtmLink) {
    suspend fun run(): Boolean = try {
        pending?.await()
        val connection = synchronized(owner.lock) { owner.sdk }
        connection?.fence()
        connection?.logout()
        val released = when {
            connection != null -> connection.release()
            // No SDK and the factory never ran means nothing was created, so there is nothing to
            // release.
            synchronized(owner.lock) { !owner.factoryEvaluated } -> true
            else -> false
        }
        // CLOSED is stamped with the current generation.
        if (released) synchronized(owner.lock) {
            owner.mutable.value = RtmConnectionState(RtmReadiness.CLOSED, owner.generation)
        }
        released
    } catch (cause: Exception) {
        false
    }
}
