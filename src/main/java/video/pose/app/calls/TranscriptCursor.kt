package video.pose.app.calls

import kotlinx.serialization.Serializable

// Transcript position as an epoch and a sequence number within it.
@Serializable
data class TranscriptCursor(val epoch: Long = 0, val seq: Long = 0)
