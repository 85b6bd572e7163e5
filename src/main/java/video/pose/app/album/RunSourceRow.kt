package video.pose.app.album

/** A run's source, identified by owner, session and run id, with its import flag. */
data class RunSourceRow(
    val owner: String,
    val sessionId: String,
    val runId: String,
    val fileImport: Boolean,
)
