/*
 * Maps each item of source, null or not, to one Unit emission, collecting source anew each time
 * this flow is collected.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedUnitFlowB(
    private val source: Flow<Any?>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect {
            collector.emit(Unit)
        }
    }
}
