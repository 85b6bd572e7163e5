package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits a single [Unit] when the flow starts.
 */
internal suspend fun FlowCollector<Any?>.emitPending() {
    // The value is only a start signal and carries no data.
    emit(Unit)
}
