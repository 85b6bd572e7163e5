package video.pose.app.ui

/** What the replay's delay view shows and does: whether it is on, whether it is listening for the next run, and its two buttons. */
internal class DelayUi(
    val on: Boolean,
    val listening: Boolean,
    val off: () -> Unit,
    val retry: () -> Unit,
)
