package video.pose.core.media

/** Lifecycle of one stream within the recording. */
enum class StreamStatus { WRITING, ENDED, FAILED, ABANDONED }
