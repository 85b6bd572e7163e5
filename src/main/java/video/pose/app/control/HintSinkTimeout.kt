/*
 * Runs a hint fetch within hintTimeoutMs and turns a timeout or other failure into a report plus a
 * missed-hint record.
 */
package video.pose.app.control

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import video.pose.core.interval.StateObjectHint

private class HintSinkTimeout(
    private val graph: ControlStateGraph,
    private val hint: StateObjectHint,
    private val writer: String,
) {
    suspend fun invoke() {
        try {
            withTimeout(graph.hintTimeoutMs) {
                HintFetch(graph, writer, hint).invoke()
            }
        } catch (_: TimeoutCancellationException) {
            // The timeout exception is itself a cancellation, so this rethrows when the caller was
            // cancelled rather than just the timed block.
            currentCoroutineContext().ensureActive()
            graph.report(
                "control_hint_unavailable",
                mapOf("reason" to "timeout"),
            )
            graph.missed(hint)
        } catch (error: CancellationException) {
            // Cancellation of the caller must propagate.
            throw error
        } catch (_: Exception) {
            // Any other exception from the peer lookup, backend read or merge gets its own reason,
            // and the hint is still marked missed.
            graph.report(
                "control_hint_unavailable",
                mapOf("reason" to "fetch_or_merge_failed"),
            )
            graph.missed(hint)
        }
    }
}
