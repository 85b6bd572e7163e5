/*
 * Maps each server availability state to its wire string, and parses wire text back into a state.
 */
package video.pose.core.album

/** The contribution availability vocabulary the server reports. */
enum class ServerRunAvailability(val wire: String) {
    UNKNOWN("unknown"),
    ACCEPTED("accepted"),
    RECORDING_OBSERVED("recording_observed"),
    RECORDED("recorded"),
    NOT_RECORDED("not_recorded");

    companion object {
        /**
         * The wire text must match exactly, case included; any unmatched text returns null, not
         * UNKNOWN.
         */
        fun ofWire(text: String): ServerRunAvailability? = entries.find { it.wire == text }
    }
}
