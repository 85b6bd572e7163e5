package video.pose.core.media

/** The replay output sources, by wire label. */
enum class ReplaySource(val wire: String) {
    SCREEN("screen"),
    CAMERA("camera"),

    /** Carried on the screen lane. */
    AUDIO("audio");

    /** The lane on which this source's samples arrive. */
    val lane: ReplaySource
        get() = if (this == AUDIO) SCREEN else this

    companion object {
        /**
         * Exact, case-sensitive match; an unrecognized label yields null rather than throwing.
         */
        fun of(wire: String): ReplaySource? = entries.firstOrNull { it.wire == wire }
    }
}
