package video.pose.app.ui.album.player.comments

/** The account, group and generation one loaded thread belongs to. */
data class ThreadScope(val account: String, val group: String, val generation: Long)
