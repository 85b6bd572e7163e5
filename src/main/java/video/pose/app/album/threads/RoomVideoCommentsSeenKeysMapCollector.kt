/*
 * Converts each received list of seen rows into a set of "kind:sourceId" strings and emits it
 * downstream, one set per list.
 */
package video.pose.app.album.threads

import kotlinx.coroutines.flow.FlowCollector

internal class RoomVideoCommentsSeenKeysMapCollector(
    private val collector: FlowCollector<HashSet<String>>,
) : FlowCollector<List<VideoThreadSeenRow>> {
    override suspend fun emit(
        value: List<VideoThreadSeenRow>,
    ) {
        val keys: HashSet<String> = HashSet()
        // Rows with the same kind and sourceId collapse into a single key. An empty list still
        // emits an empty set.
        for (row in value) keys += "${row.kind}:${row.sourceId}"
        collector.emit(
            value = keys,
        )
    }
}
