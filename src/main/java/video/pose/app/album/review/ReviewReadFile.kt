/*
 * Describes one file of a review read by identity, location, size, order and duration.
 */
package video.pose.app.album.review

import android.net.Uri
import video.pose.app.album.ClipPlaybackSource

/**
 * durationUs defaults to durationMs × 1000 (1500 → 1,500,000); multiplyExact throws
 * ArithmeticException on overflow.
 */
data class ReviewReadFile(
    val fileId: String,
    val uri: Uri,
    val sizeBytes: Long,
    val displayName: String,
    val ordinal: Int,
    val durationMs: Long,
    val durationUs: Long = Math.multiplyExact(durationMs, 1_000L),
    val source: ClipPlaybackSource? = null
)
