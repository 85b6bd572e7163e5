package video.pose.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.media.originals.OriginalsMount

internal class AppGraphObserveStartPendingCollector(
    private val graph: AppGraph,
    private val mount: OriginalsMount,
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        var evaluated = false
        // Loops until one query succeeds, so later revisions wait until this emit returns.
        while (!evaluated) {
            // The recorder token is taken before the query and handed over with its result.
            val recordingToken = graph.recordingPriority.settleToken()
            // Query failures other than cancellation are retried after a pause.
            val active = try {
                mount.db.cameraJournalDao().hasActiveIntervals(mount.deviceId)
            } catch (error: CancellationException) {
                throw error
            } catch (ignored: Exception) {
                // Fixed one-second pause with no attempt limit.
                delay(1000L)
                continue
            }
            graph.recordingPriority.startPending(active, recordingToken)
            evaluated = true
        }
    }
}
