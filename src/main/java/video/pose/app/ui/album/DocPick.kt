package video.pose.app.ui.album

/** A picked doc mode and target; either may be unset. */
private data class DocPick(
    val mode: String? = null,
    val target: String? = null,
)
