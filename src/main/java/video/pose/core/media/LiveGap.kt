/*
 * Serializable interval held in both PTS and epoch milliseconds, checked on construction.
 */
package video.pose.core.media

import kotlinx.serialization.Serializable

@Serializable
data class LiveGap(
    val fromPtsMs: Long,
    val toPtsMs: Long,
    val fromEpochMs: Long,
    val toEpochMs: Long,
) {
    init {
        require(fromPtsMs >= 0L && toPtsMs > fromPtsMs) { "invalid gap pts" }
        // Epoch bounds may be equal; PTS bounds must strictly increase.
        require(fromEpochMs >= 0L && toEpochMs >= fromEpochMs) { "invalid gap epoch" }
    }

    val durationMs: Long
        get() = toPtsMs - fromPtsMs
}
