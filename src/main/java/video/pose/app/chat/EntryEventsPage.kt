package video.pose.app.chat

/**
 * One page of entry events: the [page] itself and [more], a list
 * of further entry ids.
 */
data class EntryEventsPage(
    val page: ChatHistoryPage,
    val more: List<String>,
)
