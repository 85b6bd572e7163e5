package video.pose.app.album.threads

/** The screen-facing inbox state. */
data class CommentsState(
    val whole: List<CommentRow> = emptyList(),
    val timed: List<CommentRow> = emptyList(),
    val count: Int = 0,
    val unread: Int? = null,
    val firstUnreadRef: ThreadRef? = null,
    val openRef: ThreadRef? = null,
    val recordingCount: Int = 0,
    val newestRecordingRef: ThreadRef? = null,
    val newestRecordingType: RecordingType? = null,
    val threadId: String? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val olderWhole: Boolean = false,
    val olderTimed: Boolean = false,
)
