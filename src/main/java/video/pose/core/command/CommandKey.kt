package video.pose.core.command

/** The full identity of one command. */
data class CommandKey(
    val sessionId: String,
    val runId: String,
    val commandId: String,
)
