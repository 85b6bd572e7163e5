package video.pose.core.target

import kotlinx.serialization.Serializable

/**
 * A half-open span of the source video, in microseconds.
 */
@Serializable
data class TargetInterval(val fromUs: Long, val toUs: Long) {
    /**
     * The span runs from fromUs up to but not including toUs.
     */
    init {
        require(fromUs >= 0) { "source intervals are nonnegative" }
        require(toUs > fromUs) { "source intervals are nonempty and half-open" }
    }

    /**
     * Always positive, given the checks above.
     */
    val durationUs: Long get() = toUs - fromUs
}
