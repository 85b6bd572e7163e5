package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * A merged media file: its download [url], when that link expires ([expiresAt]),
 * its type, size, checksum and duration, and the offsets of the spans it holds.
 */
@Serializable
data class MergedMedia(
    val url: String = "",
    val expiresAt: Long = 0L,
    val mime: String = "",
    val bytes: Long = 0L,
    val sha256: String = "",
    val durationMs: Long = 0L,
    val spanOffsets: List<SpanOffset> = emptyList(),
) {
    // Leaves the url and checksum out of the text form.
    override fun toString() = "MergedMedia(mime=$mime, bytes=$bytes)"
}
