/*
 * Serializable poster record whose fields all default to empty strings or zero.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class SpanPoster(
    val url: String = "",
    val expiresAt: Long = 0,
    val mime: String = "",
    val bytes: Long = 0,
    val sha256: String = "",
) {
    /**
     * Prints only the mime type and byte count, leaving out url, expiry and hash.
     */
    override fun toString(): String = "SpanPoster(mime=$mime, bytes=$bytes)"
}
