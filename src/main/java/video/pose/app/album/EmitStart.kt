/*
 * Emits Unit once into the receiving collector and suspends until the emit call returns.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Any?>.emitStart() {
    emit(Unit)
}
