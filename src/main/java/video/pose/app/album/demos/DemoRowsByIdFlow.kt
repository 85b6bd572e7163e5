/*
 * Turns each list of copy rows from upstream into a map keyed by demoId, one map per list.
 */
package video.pose.app.album.demos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Indexes the held copy rows by demo id. */
class DemoRowsByIdFlow(private val upstream: Flow<List<DemoCopyRow>>) : Flow<Map<String, DemoCopyRow>> {
    override suspend fun collect(collector: FlowCollector<Map<String, DemoCopyRow>>) {
        // If two rows share a demo id, the later row wins.
        upstream.collect { rows -> collector.emit(rows.associateBy { it.demoId }) }
    }
}
