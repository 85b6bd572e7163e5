package video.pose.app.ui.calls

/** Token and optional channel name used to join a call. */
data class PreJoinRequest(val token: String, val channelName: String?)
