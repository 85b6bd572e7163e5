/*
 * Wraps a flow of fence row lists so collectors receive per-list sets of group id and generation
 * pairs.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.chat.ChatGroupFenceRow

private class FenceSetFlow(private val upstream: Flow<List<ChatGroupFenceRow>>) : Flow<HashSet<Pair<String, Long>>> {
    override suspend fun collect(collector: FlowCollector<HashSet<Pair<String, Long>>>) {
            // Each collect call starts a fresh upstream collection through a new
            // FenceSetCollector.
            upstream.collect(FenceSetCollector(collector))
        }
}
