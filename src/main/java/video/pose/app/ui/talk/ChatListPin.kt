package video.pose.app.ui.talk

/**
 * A chat-list row's pin: whether the row is [pinned], and the [height] it is pinned at.
 */
data class ChatListPin(val pinned: Boolean, val height: Int)

/**
 * One step of the list's pin: after the first scroll, a pinned row that grew to [height] scrolls
 * the list by its growth; the pin holds while the list is at its end or keeps following.
 */
internal fun chatListPinStep(pin: ChatListPin, height: Int, atEnd: Boolean, didInitialScroll: Boolean): Pair<ChatListPin, Int> {
    val grown = if (didInitialScroll && pin.pinned) height - pin.height else 0
    return ChatListPin(pinned = atEnd || grown > 0, height = height) to grown
}
