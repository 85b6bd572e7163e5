/*
 * Maps a half-open source range in microseconds onto an output range of equal length that begins
 * at outputFromUs, rejecting negative starts and empty ranges.
 */
package video.pose.core.target

import kotlinx.serialization.Serializable

@Serializable
public data class TargetTimeMapping(
    val sourceFromUs: Long,
    val sourceToUs: Long,
    val outputFromUs: Long,
) {
    init {
        require(sourceFromUs >= 0L) { "source times are nonnegative" }
        require(sourceToUs > sourceFromUs) { "a mapped source range is nonempty and half-open" }
        require(outputFromUs >= 0L) { "output times are nonnegative" }
        // Keeps outputToUs from overflowing; for example, source 1000 to 3000 with output 5000
        // gives a duration of 2000 and an output end of 7000.
        require(outputFromUs <= Long.MAX_VALUE - (sourceToUs - sourceFromUs)) {
            "the output range overflows"
        }
    }

    public val durationUs: Long get() = sourceToUs - sourceFromUs
    public val outputToUs: Long get() = outputFromUs + durationUs
}
