package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as empty or zero, indistinguishable from those values sent explicitly.
 */
@Serializable
data class SpanPart(
    val url: String = "",
    val expiresAt: Long = 0L,
    val mime: String = "",
    val bytes: Long = 0L,
    val offsetMs: Long = 0L,
    val durationMs: Long = 0L,
    val sha256: String = "",
) {
    // Lists only mime, bytes and offsetMs; url, expiry, duration and hash are left out.
    override fun toString(): String = "SpanPart(mime=$mime, bytes=$bytes, offsetMs=$offsetMs)"
}
