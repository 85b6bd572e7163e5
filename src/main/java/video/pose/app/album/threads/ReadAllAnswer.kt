package video.pose.app.album.threads

// The answer to marking the whole album read.
data class ReadAllAnswer(
    val throughSeq: Long,
    val privateSeq: Long,
    val newerUnreadCount: Int,
)
