package video.pose.app.album.threads

// One page of read-state events. `more` tells whether another page follows from `next`.
data class ReadStatePage(
    val events: List<ReadEvent>,
    val next: Long,
    val through: Long,
    val more: Boolean,
)
