package video.pose.app.ui.album.player.comments

/**
 * Anchor form a comment is pinned to.
 */
enum class AnchorScope { MOMENT, VIDEO, RANGE }
