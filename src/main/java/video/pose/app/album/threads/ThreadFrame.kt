/*
 * Models a cell's frame as pending, as ready with a decoded bitmap and its timestamp, or as
 * unavailable.
 */
package video.pose.app.album.threads

import android.graphics.Bitmap

/**
 * One cell's frame state.
 */

sealed interface ThreadFrame {
    /**
     * Still awaiting a frame, unlike Unavailable.
     */
    data object Pending : ThreadFrame
    data class Ready(
        val bitmap: Bitmap,
        /** Presentation timestamp (µs) of the decoded frame. */
        val decodedPtsUs: Long,
    ) : ThreadFrame

    /** No frame can be produced for this cell. */
    data object Unavailable : ThreadFrame
}
