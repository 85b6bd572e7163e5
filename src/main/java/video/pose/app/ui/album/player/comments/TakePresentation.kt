package video.pose.app.ui.album.player.comments

/** What the host sheet presents about the take in review. */
data class TakePresentation(
    val kind: TakeKind,
    val caption: String,
    val mentions: List<String>,
    val replyTo: ThreadRef?,
)
