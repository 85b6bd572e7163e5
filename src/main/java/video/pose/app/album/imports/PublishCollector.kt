package video.pose.app.album.imports

import kotlinx.coroutines.flow.FlowCollector

/** Publishes every row list the flow emits. */
internal class PublishCollector(private val engine: ImportEngine) :
    FlowCollector<List<ImportJobRow>> {
    override suspend fun emit(value: List<ImportJobRow>) {
        // Every emitted list is published, empty ones included, without filtering.
        engine.publish(value)
    }
}
