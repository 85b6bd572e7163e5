/*
 * Prefetches the library for the demos group followed by the given groups, gated by a SyncAllowed
 * check; does nothing when the graph has no library.
 */
package video.pose.app

import video.pose.app.media.originals.OriginalsMount

class PrefetchLibraryGroups(
    private val graph: AppGraph,
    private val groups: List<String>,
    private val mount: OriginalsMount,
    private val principal: String,
    private val token: Any,
    private val session: Long,
) {
    suspend fun run() {
        graph.library(false)?.prefetch(
            listOf("demos") + groups,
            SyncAllowed(graph, mount, principal, token, session),
        )
    }
}
