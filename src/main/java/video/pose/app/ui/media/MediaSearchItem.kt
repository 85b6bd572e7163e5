package video.pose.app.ui.media

/** One result row: a capture, with the excerpts that matched. */
data class MediaSearchItem(
    val key: String,
    val type: String,
    val group: String?,
    val riderId: String?,
    val sessionId: String?,
    val runId: String?,
    val demoId: String?,
    val title: String?,
    val personId: String?,
    val person: String?,
    val atMs: Long,
    val score: Double,
    val openAtMs: Long?,
    val matches: List<MediaMatch>,
    val favorite: Boolean = false,
) {
    /** A capture that belongs to no group is public. */
    val isPublic: Boolean get() = group == null
}
