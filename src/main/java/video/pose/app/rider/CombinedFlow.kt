/*
 * Merges the flows into one that emits Unit whenever any source emits, once every source has
 * produced a value.
 */
package video.pose.app.rider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

private class CombinedFlow(private val flows: Array<Flow<Any?>>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        combine(*flows) { Unit }.collect(collector)
    }
}
