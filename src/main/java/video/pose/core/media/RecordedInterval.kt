package video.pose.core.media

/** Non-empty half-open interval `[startUs, endUs)`. */
data class RecordedInterval(val startUs: Long, val endUs: Long) {
    init {
        // Equal bounds are rejected too: [5, 5) would contain nothing.
        require(startUs < endUs) { "empty interval [$startUs, $endUs)" }
    }
}
