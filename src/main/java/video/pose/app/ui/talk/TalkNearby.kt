package video.pose.app.ui.talk

/** A nearby device and the name shown for it. */
data class TalkNearby(
    val device: String,
    val name: String,
)
