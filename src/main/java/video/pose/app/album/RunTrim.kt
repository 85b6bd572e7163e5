package video.pose.app.album

import kotlinx.serialization.Serializable

/** One trim record's body: a nonempty range starting at or after zero. */
@Serializable
data class RunTrim(val fromMs: Long, val toMs: Long) {
    /**
     * Construction throws IllegalArgumentException on a negative start, or an empty or reversed
     * range.
     */
    init {
        require(fromMs >= 0 && toMs > fromMs) { "a run trim is a nonempty range" }
    }
}
