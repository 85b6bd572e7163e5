package video.pose.app.ui.album.player.comments

/**
 * One take command: the resulting state and an optional effect.
 */
data class TakeStep(
    val state: TakeState,
    val effect: TakeEffect? = null,
)
