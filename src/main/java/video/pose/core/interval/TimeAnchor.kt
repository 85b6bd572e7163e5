package video.pose.core.interval

import kotlinx.serialization.Serializable

/** A point in time as boot-relative elapsed time and wall-clock time, with its uncertainty. */
@Serializable
data class TimeAnchor(
    val bootId: String,
    val elapsedMs: Long,
    val wallEpochMs: Long,
    val uncertaintyMs: Long
) {
    init {
        require(bootId.isNotBlank() && elapsedMs >= 0 && uncertaintyMs >= 0)
    }

    fun plusSeconds(seconds: Int): TimeAnchor {
        // Widened to Long before multiplying, so 3,000,000 seconds gives 3,000,000,000 ms without
        // Int overflow. Both clocks shift equally.
        val delta = seconds.toLong() * 1_000L
        return copy(
            elapsedMs = checkedAdd(elapsedMs, delta),
            wallEpochMs = checkedAdd(wallEpochMs, delta)
        )
    }
}
