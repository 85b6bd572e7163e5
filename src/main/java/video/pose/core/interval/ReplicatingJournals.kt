/*
 * Sends changed state keys to a sink, skipping empty lists and swallowing any sink error other
 * than cancellation.
 */
package video.pose.core.interval

import video.pose.core.replication.StateObjectKey
import java.util.concurrent.CancellationException

internal fun reportCommitted(sink: CommittedStateSink, keys: List<StateObjectKey>) {
    if (keys.isEmpty()) return
    try {
        sink.committed(keys)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Best-effort notification: sink failures are ignored.
    }
}
