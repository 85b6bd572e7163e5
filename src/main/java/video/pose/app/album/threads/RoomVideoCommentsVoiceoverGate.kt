/*
 * Freezes ops that are still open. Each op in metas with status DRAFT or PENDING is written back
 * through comments.dao.putOp as a copy marked FROZEN with error principal_changed.
 */
package video.pose.app.album.threads

internal class RoomVideoCommentsVoiceoverGate(
    private val metas: List<VideoThreadOpRow>,
    private val comments: RoomVideoComments,
) {
    suspend operator fun invoke() {
        // Ops with any other status are not written. Writes run one after another in list order.
        metas.filter { op ->
            op.status == "DRAFT" || op.status == "PENDING"
        }.forEach { op ->
            comments
                .dao
                .putOp(
                    row = op.copy(
                        status = "FROZEN",
                        error = "principal_changed",
                    ),
                )
        }
    }
}
