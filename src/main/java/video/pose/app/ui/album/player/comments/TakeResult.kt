package video.pose.app.ui.album.player.comments

import kotlinx.serialization.Serializable

/**
 * The artifact a completed press carries to the discussion.
 */
@Serializable
data class TakeResult(
    val ref: String,
    val durationMs: Long,
    val kind: TakeKind,
    /**
     * When the recording was interrupted, the reason; `null` otherwise.
     */
    val interrupted: TakeInterruption? = null,
)
