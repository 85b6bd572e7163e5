/*
 * Wraps a flow of row lists so that each collection subscribes upstream through a StatusCollector,
 * yielding that import's status, or null, for every emission.
 */
package video.pose.app.album.imports

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StatusFlow(
    private val upstream: Flow<List<ImportJobRow>>,
    private val importId: String,
    private val engine: ImportEngine,
) : Flow<ImportStatus?> {
    override suspend fun collect(collector: FlowCollector<ImportStatus?>) {
        upstream.collect(StatusCollector(collector, importId, engine))
    }
}
