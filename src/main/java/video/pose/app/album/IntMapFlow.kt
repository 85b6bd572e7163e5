package video.pose.app.album

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Turns every upstream value into a plain Unit signal. */
internal class IntMapFlow(
    private val upstream: Flow<Int>,
) : Flow<Unit> {
    /**
     * Each collect call collects upstream anew, and nothing is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(IntMapCollector(collector))
    }
}
