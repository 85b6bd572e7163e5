package video.pose.app.ui.calls

/**
 * Bubble state for the minimized call window: which side the pill parks on and its
 * normalized vertical position (0 top, 1 bottom).
 */
data class CallWindowPrefs(
    val bubbleRight: Boolean? = null,
    val bubbleFy: Float? = null,
)
