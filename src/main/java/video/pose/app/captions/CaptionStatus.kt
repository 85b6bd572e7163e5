package video.pose.app.captions

/**
 * Where one caption track stands. The backend sends a string; a value the
 * client does not recognise maps to null.
 */
enum class CaptionStatus(val wire: String) {
    NONE("none"),
    PENDING("pending"),
    READY("ready"),
    EMPTY("empty"),
    FAILED("failed"),
    SKIPPED("skipped");

    /**
     * The lookup compares wire strings exactly, so "READY" or " ready" maps to null.
     */
    companion object {
        /** The status for [value], or null for any wire value this client does not know. */
        fun of(value: String): CaptionStatus? = entries.firstOrNull { it.wire == value }
    }
}
