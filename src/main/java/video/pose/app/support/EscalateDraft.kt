package video.pose.app.support

/** An escalation draft: its `draftId`, a `preview`, its `sha`, and `to`, which is
 *  absent when there is no addressee. */
data class EscalateDraft(
    val draftId: String,
    val preview: String,
    val sha: String,
    val to: String?,
)
