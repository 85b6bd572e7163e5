/*
 * Plain internal value row keyed by owner and group id.
 */
package video.pose.app.chat

/**
 * Only owner, groupId and generation lack defaults; counters start at zero.
 */
internal data class ChatGroupFenceRow(
    val owner: String,
    val groupId: String,
    val generation: Long,
    val cursor: Long = 0L,
    val name: String? = null,
    val role: String? = null,
    val latestSeq: Long = 0L,
    val seenLatestSeq: Long = 0L,
    val ownerLabel: String? = null,
    val archived: Boolean = false,
    val hidden: Boolean = false,
)
