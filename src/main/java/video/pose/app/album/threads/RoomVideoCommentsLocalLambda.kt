/*
 * Packs the ops, cutoffs, latest value per section, locked flag and optional card row into one
 * RoomVideoComments.Local, keeping argument order.
 */
package video.pose.app.album.threads

private class RoomVideoCommentsLocalLambda {
    suspend operator fun invoke(
        ops: List<VideoThreadOpRow>,
        cutoffs: List<VideoThreadCutoffRow>,
        latest: Map<Section, Long>,
        locked: Boolean,
        card: VideoThreadCardRow?,
    ) = RoomVideoComments.Local(
        ops,
        cutoffs,
        latest,
        locked,
        card,
    )
}
