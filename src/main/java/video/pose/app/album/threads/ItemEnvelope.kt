package video.pose.app.album.threads

/** One item addition within a thread. */
data class ItemEnvelope(
    val thread: ThreadHeader,
    val item: ThreadItem,
    val replayed: Boolean,
)
