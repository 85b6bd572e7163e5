/*
 * Ends the capture lease in response to a flow of run facts.
 */
package video.pose.app.media

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.interval.ScreenRunFacts

internal class RunFactsCollector(
    private val lease: ScreenCaptureEngine.Lease,
    private val engine: ScreenCaptureEngine,
) : FlowCollector<ScreenRunFacts> {
    override suspend fun emit(value: ScreenRunFacts) {
        // Either condition alone triggers finish, and each later matching fact calls finish again.
        if (value.shouldEnd || lease.stopping) engine.finish(lease)
    }
}
