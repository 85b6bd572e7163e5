/*
 * Turns a flow of seen-row lists into a flow of key sets. Each upstream list goes through
 * RoomVideoCommentsSeenKeysMapCollector, which emits one set per list.
 */
package video.pose.app.album.threads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RoomVideoCommentsSeenKeysMap(
    private val flow: Flow<List<VideoThreadSeenRow>>,
) : Flow<HashSet<String>> {
    override suspend fun collect(
        collector: FlowCollector<HashSet<String>>,
    ) = flow.collect(
        collector = RoomVideoCommentsSeenKeysMapCollector(
            collector = collector,
        ),
    )
}
