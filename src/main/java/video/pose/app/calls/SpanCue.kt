package video.pose.app.calls

import kotlinx.serialization.Serializable

/** A timed piece of caption text. */
@Serializable
data class SpanCue(
    val offsetMs: Long = 0,
    val durationMs: Long = 0,
    val text: String = "",
)
