/*
 * Maps each emitted row list to the status of the row whose id is importId, and sends null
 * downstream when no row matches.
 */
package video.pose.app.album.imports

import kotlinx.coroutines.flow.FlowCollector

internal class StatusCollector(
    private val downstream: FlowCollector<ImportStatus?>,
    private val importId: String,
    private val engine: ImportEngine,
) : FlowCollector<List<ImportJobRow>> {
    override suspend fun emit(value: List<ImportJobRow>) {
        val job = value.firstOrNull { it.id == importId }
        val result = job?.let { it -> engine.statusOf(it, engine.receiptCount(it.id)) }
        downstream.emit(result)
    }
}
