package video.pose.app.chat

/**
 * One change to chat entries: which [op], and which [messages]
 * and [calls] it touched by id. [at] stamps the change.
 */
data class EntriesChange(
    val op: EntryOp,
    val messages: List<String>,
    val calls: List<String>,
    val at: Long,
)
