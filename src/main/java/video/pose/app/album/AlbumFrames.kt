/*
 * Pulls one video frame as a bitmap with its longer edge bounded. It asks the platform for a
 * pre-scaled frame where the API allows, and otherwise scales the full frame down in software.
 */
package video.pose.app.album

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build

/** Extracts the frame at [atUs], scaled so its longer edge is at most [maxEdgePx]. */
fun MediaMetadataRetriever.albumFrame(
    atUs: Long,
    option: Int = MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
    maxEdgePx: Int = 512,
): Bitmap? {
    require(maxEdgePx > 0)
    val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        getScaledFrameAtTime(atUs, option, maxEdgePx, maxEdgePx)
    } else {
        @Suppress("DEPRECATION")
        getFrameAtTime(atUs, option)
    } ?: return null
    val maxEdge = maxOf(source.width, source.height)
    // A frame already within the bound is returned unchanged.
    if (maxEdge <= maxEdgePx) return source
    return try {
        // Both edges are scaled by maxEdgePx/maxEdge in Long arithmetic and kept at least 1. For
        // example, 1920x1080 with 512 gives 512x288.
        Bitmap.createScaledBitmap(
            source,
            (source.width.toLong() * maxEdgePx / maxEdge).toInt().coerceAtLeast(1),
            (source.height.toLong() * maxEdgePx / maxEdge).toInt().coerceAtLeast(1),
            true,
        )
    } finally {
        // The unscaled source is recycled even if scaling throws.
        source.recycle()
    }
}
