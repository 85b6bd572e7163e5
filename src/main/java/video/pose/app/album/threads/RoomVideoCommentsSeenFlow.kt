/*
 * Emits the seen key sets of the first item's thread, or a single empty set when the list is
 * empty.
 */
package video.pose.app.album.threads

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun RoomVideoComments.emitSeen(
    collector: FlowCollector<Any?>,
    ns: String,
    items: List<VideoThreadItemRow>,
) {
    // Only the first item's thread is queried.
    val threadId = items.firstOrNull()?.threadId
    val seen: kotlinx.coroutines.flow.Flow<Set<String>> =
        if (threadId == null) {
            flowOf(emptySet<String>())
        } else {
            RoomVideoCommentsSeenKeysMap(dao.seenOf(ns, threadId))
        }
    collector.emitAll(seen)
}
