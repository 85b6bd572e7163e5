/*
 * Pushes each emitted account id, null included, straight to the graph's display sync.
 */
package video.pose.app

import kotlinx.coroutines.flow.FlowCollector

internal class DisplaySyncCollector(
    private val graph: AppGraph,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        graph.displaySync.account(value)
    }
}
