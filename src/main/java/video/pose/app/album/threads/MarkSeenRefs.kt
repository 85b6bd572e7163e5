/*
 * Records a seen row for each distinct ref whose comment item exists on the video and is not
 * deleted, and sets the shared flag when any insert succeeds.
 */
package video.pose.app.album.threads

import kotlin.jvm.internal.Ref

internal suspend fun markSeenRefs(
    refs: List<ThreadRef>,
    comments: RoomVideoComments,
    ns: String,
    key: VideoKey,
    scope: ThreadScope,
    added: Ref.BooleanRef,
) {
    refs.distinct().forEach { ref ->
        val item = comments.dao.itemByKey(
            ns,
            key.riderId,
            key.sessionId,
            key.runId,
            ref.kind.wire,
            ref.id,
        )
        if (item != null && !item.deleted) {
            val id = comments.dao.addSeen(
                VideoThreadSeenRow(
                    ns,
                    item.threadId,
                    ref.kind.wire,
                    ref.id,
                    scope.group,
                    scope.generation,
                    false,
                    comments.wallMs(),
                ),
            )
            // An id of -1 means no row was inserted; the flag is only ever set here, never
            // cleared.
            if (id != -1L) added.element = true
        }
    }
}
