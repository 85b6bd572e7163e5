/*
 * Forwards each Int it receives downstream as Unit, discarding the value itself.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector

internal class IntMapCollector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = downstream.emit(Unit)
}
