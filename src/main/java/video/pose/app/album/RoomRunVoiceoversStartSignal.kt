/*
 * Emits a single Unit into the given collector, so a flow built with this block yields exactly one
 * element.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector

internal class RoomRunVoiceoversStartSignal : suspend (FlowCollector<Any?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>) {
        collector.emit(Unit)
    }
}
