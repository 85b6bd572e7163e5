package video.pose.app.chat

/** A group's visibility at a given revision. */
data class ChannelVisibility(val group: String, val public: Boolean, val revision: Long)
