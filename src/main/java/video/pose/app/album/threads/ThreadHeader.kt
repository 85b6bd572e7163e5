package video.pose.app.album.threads

/**
 * The typed header fields of one album thread.
 */

data class ThreadHeader(
    val id: String?,
    val key: VideoKey,
    val channelId: String?,
    val generation: Long?,
    /** The first publication sequence number, when known. */
    val firstPublicationSeq: Long?,
    /** Feed sort key; absent means unknown, never zero. */
    val activitySeq: Long?,
    val liveCount: Int,
    val recordingCount: Int,
    /** Unread count; absent != zero. */
    val unreadCount: Int?,
    val openRef: ThreadRef?,
    val latestRef: ThreadRef?,
    val title: String,
    /** Camera id of the poster; null = no poster captured. */
    val posterCameraId: String?,
    /** Latest preview for the thread; null when none is available yet. */
    val latest: LatestPreview? = null,
)
