package video.pose.app.ui.media

// Search delegate callbacks. [onOpenItem] opens the source; [onOpenHit]
// opens a specific match.
internal class MediaSearchActions(
    val onOpenHit: (MediaSearchItem, MediaMatch) -> Unit,
    val onOpenItem: (MediaSearchItem) -> Unit,
    val onItemMenu: (MediaSearchItem) -> Unit,
    val onOpenName: (MediaNameHit) -> Unit,
    val onClose: () -> Unit,
)
