package video.pose.app.ui.album.player

/**
 * Who is watching the player, and what the player may offer them.
 */
data class PlayerViewer(
    val member: Boolean,
    val archived: Boolean,
    val marksStore: Boolean,
    val audio: Boolean,
    val deletable: Boolean,
    val joinable: Boolean,
    val frameStore: Boolean = true,
)
