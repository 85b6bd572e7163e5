package video.pose.app.album

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Turns every upstream value into a plain Unit signal. */
internal class LongMapFlow(
    private val upstream: Flow<Long>,
) : Flow<Unit> {
    /**
     * Each collect call starts a fresh upstream collection with its own wrapper.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(LongMapCollector(collector))
    }
}
