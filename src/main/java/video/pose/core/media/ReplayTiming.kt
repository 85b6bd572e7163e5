package video.pose.core.media

/** Timing provenance of a replay span, by wire label. */
enum class ReplayTiming(val wire: String?) {
    ASSURED("assured"),

    COMPOSITION("composition"),

    SCREEN("screen"),

    PENDING("pending"),

    UNTRUSTED("untrusted"),

    /** The span has no video. */
    NO_VIDEO("no_video"),

    /** No recognized provenance label. */
    UNKNOWN(null);

    /** Whether spans with this timing can be played. */
    val playable: Boolean get() = this == ASSURED || this == COMPOSITION || this == SCREEN

    companion object {
        /**
         * Unrecognized labels fall back to UNKNOWN, never null; UNKNOWN's null wire never matches
         * a String.
         */
        fun of(wire: String): ReplayTiming =
            entries.firstOrNull { it.wire == wire } ?: UNKNOWN
    }
}
