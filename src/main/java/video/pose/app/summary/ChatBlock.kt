package video.pose.app.summary

/** One rendered paragraph/list-item:
 *  its display spans plus an optional bullet. */
data class ChatBlock(val spans: List<ChatSpan>, val bullet: String? = null)
