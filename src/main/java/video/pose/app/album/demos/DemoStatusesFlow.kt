/*
 * Turns each map of rows from upstream into a map of their copy statuses under the same demo-id
 * keys, one map per emission.
 */
package video.pose.app.album.demos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Each held copy's status, keyed by demo id. */
class DemoStatusesFlow(private val upstream: Flow<Map<String, DemoCopyRow>>) : Flow<Map<String, DemoCopyStatus>> {
    override suspend fun collect(collector: FlowCollector<Map<String, DemoCopyStatus>>) {
        upstream.collect { rows -> collector.emit(rows.mapValues { it.value.copyStatus }) }
    }
}
