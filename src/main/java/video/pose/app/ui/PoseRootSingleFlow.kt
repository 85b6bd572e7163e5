package video.pose.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted list to its only element, or null when it has none or several. */
internal class PoseRootSingleFlow(
    private val source: Flow<List<String>>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // A new adapter is made per collect, so collectors share no state.
        source.collect(PoseRootSingleCollector(collector))
    }
}
