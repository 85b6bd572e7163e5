/*
 * Emits exactly one Unit to the receiving collector, suspending until emit returns.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Unit>.emitOnStart() {
    emit(Unit)
}
