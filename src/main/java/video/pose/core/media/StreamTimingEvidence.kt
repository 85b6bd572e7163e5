package video.pose.core.media

/**
 * One stream's base timing evidence class, with its wire value.
 *
 * The assured state is exactly [FINALISED].
 */
enum class StreamTimingEvidence(val wire: String) {
    /** The video writer is still writing. */
    OPEN("open"),

    /** The writer ended without its finalise marker and has no veto. */
    UNFINALISED("unfinalised"),

    /** The writer finalised and has no veto. */
    FINALISED("finalised"),

    /** A veto reason was recorded or a carrier part was counted. */
    INVALID("invalid");

    val pending: Boolean get() = this == OPEN

    val vetoed: Boolean get() = this == INVALID

    /**
     * No entry's wire is null, so a null argument yields null just as an unknown string does.
     */
    companion object {
        /** Null for an unknown wire value. */
        fun fromWire(wire: String?): StreamTimingEvidence? = values().firstOrNull { it.wire == wire }
    }
}
