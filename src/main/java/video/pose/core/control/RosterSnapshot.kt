package video.pose.core.control

/** One group's roster as read at a [generation]: its members by device id. */
data class RosterSnapshot(
    val generation: Long,
    val members: Map<String, RosterMember>,
)
