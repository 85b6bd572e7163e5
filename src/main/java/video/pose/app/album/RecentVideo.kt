package video.pose.app.album

/**
 * One entry of the recently used videos list. [ref] is the video handle;
 * [usedAtMs] feeds the 7-day window eviction and the recency sort in
 * [recentVideoRefs].
 */
internal data class RecentVideo(
    val ref: String,
    val usedAtMs: Long,
)
