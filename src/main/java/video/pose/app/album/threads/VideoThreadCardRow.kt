package video.pose.app.album.threads

/**
 * One thread card as seen by one rider. [channelId], [generation], [firstPublicationSeq] and
 * [unreadCount] may be null.
 */
data class VideoThreadCardRow(
    val ns: String,
    val threadId: String,
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val channelId: String?,
    val generation: Long?,
    val firstPublicationSeq: Long?,
    val activitySeq: Long,
    val liveCount: Int,
    val recordingCount: Int,
    val unreadCount: Int?,
    val openKind: String?,
    val openId: String?,
    val latestKind: String?,
    val latestId: String?,
    val hidden: Boolean,
    /** The thread's display title; `""` when it has none. */
    val title: String = "",
)
