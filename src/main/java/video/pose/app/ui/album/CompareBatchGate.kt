package video.pose.app.ui.album

/** Whether a batch comparison is allowed, with an optional line of text to show for it. */
internal class CompareBatchGate(
        val eligible: Boolean,
        val line: String?,
)
