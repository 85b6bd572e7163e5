package video.pose.app.album.threads

/** Recording count of a thread and a reference to its latest recording. */
data class FeedbackSummary(
    val threadId: String?,
    val recordingCount: Int,
    val latestRecordingRef: ThreadRef?,
)
