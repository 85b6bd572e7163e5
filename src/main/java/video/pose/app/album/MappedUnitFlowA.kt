/*
 * Re-emits every value of source, nulls included, as one Unit each, starting a fresh collection of
 * source on every collect call.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedUnitFlowA(
    private val source: Flow<Any?>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect {
            collector.emit(Unit)
        }
    }
}
