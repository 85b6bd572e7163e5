package video.pose.app.ui.home

/**
 * A replay tile: its name and whether it ran over.
 */
data class ReplayTile(
    val name: String,
    val runOver: Boolean,
)
