package video.pose.app.chat

/** The channel the nearby mesh serves: the store's selected group and its generation. */
data class ChatNearbyGroup(val groupId: String, val generation: Long)
