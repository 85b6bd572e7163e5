package video.pose.app.ui.album.player.comments

/** The outcome of checking whether a move is allowed. */
sealed interface MoveCheck {
    /** The move is not allowed. */
    data class Refused(
        val reason: MoveRefusal,
        /** The camera the refusal concerns, if any. */
        val cameraId: String? = null,
    ) : MoveCheck

    /** The move is allowed. */
    data object Ok : MoveCheck
}
