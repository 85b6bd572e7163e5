package video.pose.app.album.threads

import kotlinx.coroutines.flow.FlowCollector

// Emits an initial Unit so downstream mapping runs once on start.
private suspend fun FlowCollector<*>.emitStartUnit() {
    // Unchecked cast: only call on a collector that accepts Unit values.
    @Suppress("UNCHECKED_CAST")
    (this as FlowCollector<Unit>).emit(Unit)
}
