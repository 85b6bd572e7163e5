package video.pose.app.support

/**
 * Everything the escalation affordance renders, kept as plain data so the
 * Composable has no branching left to do.
 */
data class EscalateUi(
    val needsEmail: Boolean,
    val email: String = "",
    val attachLogs: Boolean = false,
    /** The exact text that will leave the device, when the user has inspected it. */
    val preview: String? = null,
    val showPreview: Boolean = false,
    val draftId: String? = null,
    val sha: String? = null,
    val to: String? = null,
    val state: EscalateState = EscalateState.IDLE,
    val error: String? = null,
)
