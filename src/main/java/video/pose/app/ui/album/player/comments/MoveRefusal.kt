package video.pose.app.ui.album.player.comments

/** Why a move was [MoveCheck.Refused]. */
enum class MoveRefusal {
    KIND,

    PENDING,

    ANGLE,

    SAME,

    UNSUPPORTED,
}
