/*
 * Bundles a video's URL, expiry, type, size, duration, span lists and checksum into one
 * serializable value.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any key is missing from the input.
 */
@Serializable
data class WatchVideo(
    val url: String = "",
    val expiresAt: Long = 0L,
    val mime: String = "",
    val bytes: Long = 0L,
    val durationMs: Long = 0L,
    val spanOffsets: List<SpanOffset> = emptyList(),
    val watchSpans: List<WatchSpan> = emptyList(),
    val sha256: String = "",
) {
    /** Leaves out the URL, spans and hash. */
    override fun toString(): String =
        "WatchVideo(mime=$mime, bytes=$bytes, durationMs=$durationMs)"
}
