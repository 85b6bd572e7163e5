package video.pose.app.ui.talk

/**
 * A chat-list row's pin: whether the row is [pinned], and the [height] it is pinned at.
 */
data class ChatListPin(val pinned: Boolean, val height: Int)
