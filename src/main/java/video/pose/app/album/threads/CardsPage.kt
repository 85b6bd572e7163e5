package video.pose.app.album.threads

/**
 * One page of per-video thread cards, with the ids of removed entries, the next cursor,
 * the watermark reached and whether another page follows.
 */
data class CardsPage(
    val cards: List<ThreadHeader>,
    val removed: List<String>,
    val next: Long,
    val through: Long,
    val more: Boolean,
)
