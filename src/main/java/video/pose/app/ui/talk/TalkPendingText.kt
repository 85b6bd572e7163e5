package video.pose.app.ui.talk

/** A typed message still waiting in the send queue, shown until its signed message is stored. */
data class TalkPendingText(
    val id: String,
    val text: String,
)
