/*
 * Describes a serializable cut of one stream, validated on construction and exposing its length in
 * the same source pts units.
 */
package video.pose.app.album

import kotlinx.serialization.Serializable

/**
 * A cut inside one stream, in source pts.
 */
@Serializable
data class TrimRange(
    val streamId: String,
    val fromSourcePtsUs: Long,
    val toSourcePtsUs: Long,
) {
    init {
        require(streamId.isNotBlank()) { "a trim names the stream it belongs to" }
        // The start may be zero but the end must be strictly later, so 100 to 100 fails while 0 to
        // 1 passes.
        require(fromSourcePtsUs >= 0 && toSourcePtsUs > fromSourcePtsUs) {
            "a trim is a nonempty source range"
        }
    }

    /**
     * For example, 1000 to 4000 gives 3000.
     */
    val durationUs: Long
        get() = toSourcePtsUs - fromSourcePtsUs
}
