package video.pose.app.nearby.rangetest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs cleanup steps on an app-wide scope with the IO dispatcher. A step that throws or does not
 * finish within the timeout yields false.
 */
object RangeCleanup {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun bounded(timeoutMs: Long, step: suspend () -> Boolean): Boolean {
        val result = scope.async { try { step() } catch (e: Exception) { false } }
        // The timeout ends only this wait; the async step keeps running on the shared scope after
        // false is returned.
        return withTimeoutOrNull(timeoutMs) { result.await() } ?: false
    }
}
