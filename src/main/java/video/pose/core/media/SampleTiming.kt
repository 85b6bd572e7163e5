package video.pose.core.media

/** The per-sample timing trust decision. */
sealed interface SampleTiming {
    /** Timing with an explicit, non-negative error bound. */
    data class Bounded(val errorBoundUs: Long) : SampleTiming {
        init {
            // Zero is accepted; a negative bound throws IllegalArgumentException.
            require(errorBoundUs >= 0) { "negative bound $errorBoundUs" }
        }
    }

    /** Not trustworthy, for the given [reason]. */
    data class Untrusted(val reason: TimingUntrustedReason) : SampleTiming

    companion object {
        /** Untrusted because the bracket is missing. */
        val NONE: SampleTiming = Untrusted(TimingUntrustedReason.BRACKET_MISSING)
    }
}
