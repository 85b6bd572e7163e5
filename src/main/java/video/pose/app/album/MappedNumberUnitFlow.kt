/*
 * Turns each Number from source into a single Unit emission, so collectors learn only that a value
 * arrived, in source order, with completion and exceptions from source passing through unchanged.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedNumberUnitFlow(
    private val source: Flow<Number>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect {
            it.toLong()
            collector.emit(Unit)
        }
    }
}
