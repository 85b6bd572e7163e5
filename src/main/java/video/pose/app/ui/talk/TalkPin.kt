package video.pose.app.ui.talk

/**
 * A pinned message.
 *
 * @property preview the text to show for the pin.
 */
data class TalkPin(val id: String, val preview: String)
