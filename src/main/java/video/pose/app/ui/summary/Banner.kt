package video.pose.app.ui.summary

/** A message with an optional action. */
data class Banner(
    val text: String,
    val action: String?,
    val onAction: () -> Unit,
)
