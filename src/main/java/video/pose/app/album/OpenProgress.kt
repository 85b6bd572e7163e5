/*
 * Describes the progress of opening media: too little free space, a download counted in bytes, or
 * processing with optional percent, time left and queue place.
 */
package video.pose.app.album

import kotlin.ranges.coerceIn

sealed interface OpenProgress {
    /** Not enough free space for [bytes]. */
    data class NoSpace(val bytes: Long) : OpenProgress

    data class Downloading(val got: Long, val total: Long) : OpenProgress {
        /**
         * Whole percent of got over total, held to 0..100, and 0 when total is zero or less; 250
         * of 1000 gives 25.
         */
        val percent: Int
            get() = if (total > 0) ((got * 100) / total).toInt().coerceIn(0, 100) else 0
    }

    data class Processing(
        val percent: Int?,
        val etaSec: Int?,
        val queuedAhead: Int?,
    ) : OpenProgress
}
