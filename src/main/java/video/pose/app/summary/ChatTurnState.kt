package video.pose.app.summary

/**
 * Lifecycle of a chat turn, with the string used for it on the wire.
 */
enum class ChatTurnState(val wire: String) {
    COMPLETED("completed"),
    STOPPED("stopped"),
    FAILED("failed"),
    STREAMING("streaming"),
    NOT_SENT("not_sent"),
    TOO_MANY("too_many"),
    NO_RESPONSE("no_response");

    companion object {
        /**
         * Returns null for an unrecognised wire string instead of throwing, unlike valueOf.
         */
        fun of(wire: String) = entries.firstOrNull { it.wire == wire }
    }
}
