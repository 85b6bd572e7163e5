package video.pose.app.support

/**
 * The UI overlay kept around an action card: the [card] itself, whether
 * it is [busy], and the [wrongDevice] notice.
 */
data class CardOverlay(
    val card: ActionCard? = null,
    val busy: Boolean = false,
    val wrongDevice: Boolean = false,
)
