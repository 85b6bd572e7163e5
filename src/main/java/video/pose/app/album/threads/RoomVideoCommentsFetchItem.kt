/*
 * Looks up one thread item row by namespace, the target's video key parts, and the reference's
 * kind and id.
 */
package video.pose.app.album.threads

internal suspend fun RoomVideoComments.fetchItem(ns: String, target: VideoThreadTarget, ref: ThreadRef): VideoThreadItemRow? =
    dao.itemByKey(
        ns,
        target.key.riderId,
        target.key.sessionId,
        target.key.runId,
        ref.kind.wire,
        ref.id,
    )
