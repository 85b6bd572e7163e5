package video.pose.app.media.proof

/** A parsed staged hold: where to hold and for how long, bounded by [WAIT_RANGE_MS]. */
internal data class StagedHold(
    val point: StagedHoldPoint,
    val waitMs: Long = DEFAULT_WAIT_MS,
) {
    init {
        require(waitMs in WAIT_RANGE_MS) { "stagedHoldMs $waitMs outside $WAIT_RANGE_MS" }
    }

    companion object {
        const val DEFAULT_WAIT_MS = 25_000L
        /**
         * Inclusive bounds; the 25 s default lies inside, so StagedHold(point) always passes init.
         */
        val WAIT_RANGE_MS = 1L..30_000L
    }
}
