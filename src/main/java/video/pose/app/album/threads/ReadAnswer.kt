package video.pose.app.album.threads

// An unread answer: the unread count and the refs that were seen.
data class ReadAnswer(
    val privateSeq: Long,
    val seen: List<ThreadRef>,
    val unreadCount: Int,
)
