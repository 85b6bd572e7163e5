package video.pose.core.media

/**
 * An initial wall-offset search prior.
 *
 * [minNs]/[maxNs] bound the searched offset, in signed nanoseconds. [enclosesServiceEstimate]
 * tells whether the interval encloses the service estimate.
 */
data class ServiceOffsetPrior(
    val minNs: Long,
    val maxNs: Long,
    val enclosesServiceEstimate: Boolean,
) {
    init {
        // Equal bounds give a zero-width prior.
        require(minNs <= maxNs) { "empty prior [$minNs, $maxNs]" }
    }

    /**
     * Plain subtraction overflows here, e.g. Long.MIN_VALUE to Long.MAX_VALUE.
     */
    val widthNs: Long get() = TimingMath.sub(maxNs, minNs)
}
