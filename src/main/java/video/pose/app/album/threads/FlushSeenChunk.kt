/*
 * Marks each seen row in the chunk as synced for one namespace and thread.
 */
package video.pose.app.album.threads

internal suspend fun flushSeenChunk(
    chunk: List<VideoThreadSeenRow>,
    comments: RoomVideoComments,
    ns: String,
    tid: String,
) {
    chunk.forEach { seen ->
        comments.dao.seenSynced(ns, tid, seen.kind, seen.sourceId)
    }
}
