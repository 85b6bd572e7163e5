package video.pose.app.ui.media

// One title hit, either a folder or a run.
data class MediaNameHit(
    val isFolder: Boolean,
    val id: String,
    val title: String,
    val detail: String? = null,
)
