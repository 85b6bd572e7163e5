package video.pose.app.ui.people

/** When someone was last seen: a unit and a count in that unit. */
data class LastSeen(val unit: LastSeenUnit, val n: Int = 0)
