/*
 * One page of a group's feed events with paging positions.
 */
package video.pose.app.chat

data class ChatHistoryPage(
    val group: String?,
    val events: List<ChatFeedEvent>,
    val head: Long,
    val older: Long,
    val more: Boolean,
)
