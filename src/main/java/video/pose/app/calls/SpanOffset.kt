/*
 * Serializable record of a span's id, offset, duration and start time.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates absent fields.
 */
@Serializable
data class SpanOffset(
    val spanId: String = "",
    val offsetMs: Long = 0L,
    val durationMs: Long = 0L,
    val startedAt: Long = 0L,
)
