package video.pose.app.summary

/**
 * The message an opened chat is scrolled to, identified by [id] with its
 * [sentAtMs] and [seq].
 */
data class SummaryMessageFocus(val id: String, val sentAtMs: Long, val seq: Long)
