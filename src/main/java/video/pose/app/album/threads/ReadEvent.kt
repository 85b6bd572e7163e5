package video.pose.app.album.threads

// One read-state event.
data class ReadEvent(
    val seq: Long,
    val threadId: String?,
    val seen: List<ThreadRef>,
    val allReadSeq: Long,
    val admissionSeq: Long,
    val reset: Boolean,
)
