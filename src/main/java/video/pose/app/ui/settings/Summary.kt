package video.pose.app.ui.settings

/** A settings row's preview. */
data class Summary(
    val text: String,
    val attention: Boolean = false,
)
