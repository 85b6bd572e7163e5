package video.pose.app.album.threads

/** One page of a thread: its header, the items in it, the ordinal to page back from and the seq it holds through. */
data class ThreadPage(
    val thread: ThreadHeader,
    val items: List<ThreadItem>,
    val next: Long?,
    val through: Long,
)
