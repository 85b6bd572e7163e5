package video.pose.app.ui.album.player.comments

/**
 * Which entries a comment row's overflow menu offers, with the move check and
 * the target angle's name for the move entry.
 */
data class RowMenuSpec(
    val reply: Boolean,
    val copy: Boolean,
    val edit: Boolean,
    val move: MoveCheck?,
    val moveAngleName: String?,
    val retranscribe: Boolean,
    val delete: Boolean,
)
