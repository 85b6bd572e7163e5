package video.pose.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.AppGraph

/** Maps each entry view to its camera-idle flag. */
internal class CameraIdleFlow(
    private val upstream: Flow<AppGraph.EntryView>,
) : Flow<Boolean> {
    /**
     * Each collect starts a new upstream collection; no value is cached between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(CameraIdleCollector(collector))
    }
}
