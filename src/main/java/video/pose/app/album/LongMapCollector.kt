/*
 * Forwards each Long it receives downstream as Unit, discarding the value itself.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector

internal class LongMapCollector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) = downstream.emit(Unit)
}
