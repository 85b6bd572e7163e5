package video.pose.app.chat

/** Which channel is on screen. */
data class SelectedChannel(
    /** The live or archive group id; null for the default. */
    val groupId: String?,
    val archived: Boolean,
)
