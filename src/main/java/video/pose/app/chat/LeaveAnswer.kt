package video.pose.app.chat

/** The outcome of leaving a group. */
sealed interface LeaveAnswer {
    /** Not a member; carries the memberships the server reported, if any. */
    data class NotMember(val memberships: List<ChatMembership>?) : LeaveAnswer

    /** The leave could not be completed; the HTTP status and an optional error code. */
    data class Unavailable(val status: Int, val code: String?) : LeaveAnswer

    /** The server removed us from [group]. */
    data class Left(
        val group: String,
        /** The server's roster timestamp at the time of leaving. */
        val rosterAt: Long,
    ) : LeaveAnswer

    /** Account-membership mode. */
    object AccountMember : LeaveAnswer
}
